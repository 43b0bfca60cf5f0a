/*
 * Represents an empty set or an empty sequence. Its type begins as the general empty type chosen
 * by the parsed token. Coercion then replaces that type with the type of whatever the empty value
 * is used with. Before output, createEssentialDeclarations rejects an empty total function and
 * converts the type for SAL, and the EMPTY context prints it.
 */
package ralrelor;

/**
 * An empty set or empty sequence of a given type.
 */
class EmptyExpression extends Expression implements SequenceInterface, FunctionInterface,
RelationInterface, SetInterface {

    static EmptyExpression of(final Type t) {
        return new EmptyExpression(t);
    }
    
    /**
     * Precondition: the next token is EMPTYSET or EMPTYSEQUENCE; anything else trips the assertion
     * and returns null.
     */
    static EmptyExpression parseOne() throws ZException {
        if (Parser.acceptedTokenWas(Token.EMPTYSET)) {
            return new EmptyExpression(SetType.EMPTY_SET);
        }
        else if (Parser.acceptedTokenWas(Token.EMPTYSEQUENCE)) {
            return new EmptyExpression(SequenceType.emptyOne());
        }
        else {
            assert(false);
            return null;
        }
    }
    
    @Override
    boolean typeCanBeCoercedTo(final Type t) throws ConvertionException {
        // Asking whether a coercion is possible also performs it: the type is always replaced and
        // the answer is always true.
        this.assignType(t);
        return true;
    }

    void coerceType(Type t) {
        // Unlike typeCanBeCoercedTo, this asserts that the new type is compatible with the current
        // one.
        assert(this.type().isCompatibleWith(t));
        this.assignType(t);
    }
    
    @Override
    public SequenceType sequence() {
        return (SequenceType) this.type();
    }

    @Override
    public Type elementType() {
        return this.sequence().elementType();
    }

    @Override
    public FunctionType function() {
        return (FunctionType) this.type();
    }

    @Override
    public RelationType relation() {
        return (RelationType) this.type();
    }

    @Override
    public PairType memberPair() {
        return this.relation().memberPair();
    }

    @Override
    public Type left() {
        return this.relation().left();
    }

    @Override
    public Type right() {
        return this.relation().right();
    }


    @Override
    public SetType set() {
        return (SetType) this.type();
    }

    @Override
    public Type memberType() {
        return this.set().memberType();
    }

    
    private EmptyExpression(final Type t) {
        this.assignType(t);
    }

    @Override
    Expression simplified() throws ConvertionException {
        return this;
    }
    
    @Override
    Expression copied() {
        // A new object is made so that coercing the copy later does not retype the original.
        return new EmptyExpression(this.type());
    }

    @Override
    Expression replaceVariable(final Variable oldOne, final Expression newOne) {
        return this;
    }

    @Override
    void createEssentialDeclarations(final SAL sal) throws ConvertionException {
        // An empty value cannot have a total function type, so this is reported as a conversion
        // failure rather than output.
        ConvertionException.reportIf(this.type() instanceof TotalFunctionType, "total function cannot be empty");
        this.assignType( this.type().asUsedIn(sal) );
    }

    @Override
    void outputInSAL() throws SALException {
        Contexts.outputUse(Token.EMPTY, this.type() );
    }
}
