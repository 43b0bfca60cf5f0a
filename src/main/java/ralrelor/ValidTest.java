package ralrelor;

/**
 * The Z predicate (s! \in dom sequence), which needs to be in SAL translated as
 * (valid(s)!).
 * <br>So we create an artificial Z predicate
 * @see SystemPredicate
 * <br>
 * 
 */

class ValidTest extends SystemPredicate {

	static Predicate on(Variable v)
	{ return new ValidTest(v);}

	ValidTest(Variable f)
	{ setArgument(VariableExpression.of(f));}

	/**
	 * Writes the argument as a use of VALID from the SEQUENCE context.
	 */
	@Override
	void outputInSAL()
			throws SALException
	{ Contexts.outputUse(Token.SEQUENCE, Token.VALID, getArgument());}

}
