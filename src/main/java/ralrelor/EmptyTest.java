/*
 * Wraps a variable as an expression and outputs the NOTEMPTY context use for it, that is, a test
 * that the variable is not empty.
 */
package ralrelor;

class EmptyTest extends SystemPredicate {
    
    static EmptyTest on(final Variable v) {
        return new EmptyTest(v);
    }
    
    
    private EmptyTest(final Variable variable) {
        this.setArgument( VariableExpression.of(variable) );
    }
    
    
    @Override
    void outputInSAL() throws SALException {
        Contexts.outputUse(Token.NOTEMPTY, this.getArgument());
    }
}
