package ralrelor;

/** 
 * Exception thrown by Zed elements if problem detected converting.
 * Used to suppress exception being thrown in Parser and Typer, 
 * as behaviour not used in SAL conversion can be ignored as it cannot contaminate the SAL.
 */


class ConvertionException extends Exception {
    /**
     * Always throws and never returns normally.
     */
    static void report(String error) throws ConvertionException {
        throw new ConvertionException(error);
    }
    static void report(Limitation limitation) throws ConvertionException {
        report(limitation.messageReport());
    }

    static void reportIf(boolean test, Limitation l) throws ConvertionException {
        if (test) report(l.messageReport());
    }

    static void reportIf(boolean test, String message) throws ConvertionException {
        if (test) report(message);
    }

    static void reportIf(boolean test, Limitation l, String replacement) throws ConvertionException {
        // The XXXX placeholder in the limitation message is replaced by the replacement as it is.
        if (test) report( l.messageReport().replace("XXXX", replacement) );
    }

    static void reportUnless(boolean test, Limitation l) throws ConvertionException {
        if (!test) report(l.messageReport());
    }

    static void reportUnless(boolean test, String s) throws ConvertionException {
        if (!test) report(s);
    }

    static void reportUnless(boolean test, Limitation l, String replacement) throws ConvertionException {
        if (!test) report( l.messageReport().replace("XXXX", replacement) );
    }
    
    ConvertionException(String because) {
        // Every message gets this prefix, so the texts passed in should complete the sentence.
        super("The conversion from Z to SAL failed because " + because);
    }
}
