package ralrelor;

/**
 * Constant from parsing. ConstantExpressions wrap (do not inherit from)
 * them. Each Constant represents a SAL scalar which can be represented by a
 * SAL scalar. The finite size and complex Z structure required to represent
 * Constants makes any attempt a derive Constant from the SAL scalar somewhat
 * convoluted.
 */
abstract class Constant extends SyntacticElement {


    /**
     * Clears static state kept between conversions: the subscript labels, the numeric maximum
     * and minimum seen so far, and any name an abbreviation gave true or false.
     */
    static void resetEverything() {
        FreeConstantWhichNeedsSubscript.resetLabels();
        NumericConstant.resetMaximumAndMinimum();
        BooleanConstant.TRUE_CONSTANT.clearIdentifier();
        BooleanConstant.FALSE_CONSTANT.clearIdentifier();
    }

    /**
     * The bottom constant is named from the type's identifier with the suffix BB.
     */
    static String identifierForBottomConstantOf(Type t) {
        final String BOTTOM_CONSTANT_SUFFIX = "BB";
        return artificialIdentifierMadeFrom(t.identifier(), BOTTOM_CONSTANT_SUFFIX);
    }

    /**
     * Downcast from expression which is constant.
     * @param e assumed to be a constant expression and downcast to Constant.
     * @return Constant from e.
     */
    static Constant from(Expression e) {
        // A ClassCastException is thrown if e is not a ConstantExpression.
        return ((ConstantExpression)e).constant();
    }

    /**
     * Check if a Constant is about to start in input.
     * @return true iff about to start
     */
    static boolean isAboutToStart() {
        return (Parser.nextTokenIsOneOf(Token.CONSTANTNAME, Token.TRUE, Token.FALSE, Token.SOMENUMBER) ||
        Type.isAboutToStart());
    }

    /**
     * Parse constant. If Constant starts in particular way, very good chance
     * it is start of that structure.
     * @return constant
     * @throws ZException if not constant so we get a error message.
     */
    static Constant parse() throws ZException {
        Parser.reportAnErrorUnless(isAboutToStart(), "This should have been a constant");
        // Anything else that passes isAboutToStart, such as a type, is read as a set constant.
        switch(Parser.nextToken()) {
        case CONSTANTNAME:
            return ((Constant)Parser.meaningOfAcceptedWord());
        case TRUE:
        case FALSE:
            return BooleanConstant.parse();
        case SOMENUMBER:
            return NumericConstant.parse();
        default:
            return SetConstant.parse();
        }
    }


    abstract boolean isEqualTo(Constant other);

    /**
     * Subclasses that carry a value override this. Reaching it trips the assertion, and with
     * assertions off it yields 0.
     */
    int integerValue() {
        assert(false): this.getClass();
        return 0; // never reached, but essential

    }

    /**
     * As with integerValue, subclasses with a size override this; otherwise it yields 0 when
     * assertions are off.
     */
    int size() {
        assert(false);
        return 0;
    }

    /** 
     * Instances with different types will have
     * different identifiers even if have same name, so not same constant.
     */
     private Type type;

     Type getType() {
         return this.type;
     }

     void setType(Type t) {
         this.type = t;
     }

     Type type() {
         return this.type;
     }

    /** 
     * Only once constant is used in SAL will its type be important.
     * Its type is converted for SAL the first time it is used there.
     */
     private boolean usedInSAL = false;


     void setUsedInSAL() {
         this.usedInSAL = true;
     }


     boolean isGoingToBeUsedInSAL() {
         return this.usedInSAL;
     }

     /**
      * Conversion happens only once. Later calls keep the type that was already converted for SAL.
      */
     void convertTo(final SAL sal) throws ConvertionException {
         if (this.usedInSAL) {
             return;
         }
         this.type = this.type.asUsedIn(sal);
         this.usedInSAL=true;
     }



    /**
     * A constant self defining as SAL scalar, so ID:TYPE=ID;
     */
     @Override
     void outputDeclarationAsSAL() throws SALException {
         // Writes ID:TYPE=, then the definition, then a semicolon and a blank line.
         Generator.outputSAL(this, Token.COLON, this.type, Token.EQUALS); // x:NONEMPTYSET=
         this.outputDefinitionAsSAL(); // NONEMPTYSET{x}
         Generator.outputSALLine(Token.SEMICOLON);
         Generator.outputBlankLineInSAL();
     }

     @Override
     abstract void outputDefinitionAsSAL() throws SALException;
     

}
