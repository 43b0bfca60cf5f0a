package ralrelor;

class ConvertExpression extends MonadicExpression {

    @Override
    ConvertExpression copied() {
        return this;
    }

    @Override
    Expression simplified() throws ConvertionException {
        return this;
    }

    /** A sequence is converted by the function context, which takes it from its index type. */
    static ConvertExpression of(final Expression e, final SAL sal) throws ConvertionException {
        if (e.isASequence()) NumberType.MORETHANZERO.mustBeDeclaredIn(sal);
        return new ConvertExpression(e);
    }

    ConvertExpression(final Expression e) throws ConvertionException {
        // The argument must be a function in canonical form. Its member pairs give the result's
        // relation type, which is converted to SAL.
        assert(e.type() instanceof FunctionType);
        assert(e.type().isCannonical());
        final FunctionType f = (FunctionType)e.type();
        // the result is a relation over the function's pairs, converted to SAL
        this.setMonadic(e, RelationType.newOneOf((PairType) f.memberType()).convertedToSAL());
    }


    @Override
    void outputInSAL() throws SALException {
        Contexts.outputUse(Token.CONVERT, this.argument());
    }
}
