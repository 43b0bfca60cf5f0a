package ralrelor;

class DistributedSetExpression extends MonadicExpression implements SetInterface {

    /**
     * The operand must be a set of sets. The result type is its member type, e.g. a set of sets of
     * T gives a set of T.
     */
    static DistributedSetExpression of(final Token token, final Expression operand) throws ZException  {
        assert( token == Token.DISTRIBUTED_INTERSECTION || token == Token.DISTRIBUTED_UNION );
        operand.mustBeASetExpression();
        Parser.reportAnErrorIf(operand.isComplexSetComprehension(), Limitation.COMPLEX_SET_COMPREHENSIONS);
        Parser.reportAnErrorUnless(SetType.of(operand.type()).memberType() instanceof SetType, 
        "This should have been a power set");
        return new DistributedSetExpression(token, operand);
    }
    
    @Override
    public SetType set() {
        return (SetType)this.type();
    }

    @Override
    public Type memberType() {
        return this.set().memberType();
    }

    private Token op;
    
    private DistributedSetExpression(Token operator, Expression operand) {
        this.op = operator;
        this.setMonadic(operand, ((SetType)operand.type()).memberType());
    }

    
    @Override
    DistributedSetExpression copied() {
        return new DistributedSetExpression(op, this.argument().copied());
    }

    @Override
    Expression simplified() throws ConvertionException {
        this.simplifyArgument();
        // The union of no sets is empty; their intersection holds every value, so it is kept.
        if (this.argumentIsEmpty() && op == Token.DISTRIBUTED_UNION) {
            return EmptyExpression.of(this.type());
        }
        else {
            return this;
        }
    }
    
    @Override
    void outputInSAL() throws SALException {
        // The context takes the member type of the result, the set each member of the argument is.
        Contexts.outputUse(Token.POWER, this.type(), op, this.argument() );
    }

}
