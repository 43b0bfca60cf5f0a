package ralrelor;

/**
 * Indicates an error detected when a refinement was checked.
 *
 */
class RefineException extends Exception {
    /**
     * Why and how the refinement is invalid.
     * @param because what is wrong with the refinement
     */
    RefineException(final String because) {
        // The reason is written to complete this sentence.
        super("The refinement is impossible because " + because);
    }
} // RefineException{}
