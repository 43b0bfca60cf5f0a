/*
 * Models a total function type whose shown factory builds it from an existing function type with
 * left and right swapped, keeping that type as its inverse. It merges with other types, finds or
 * creates its SAL canonical form after converting the inverse, and prints itself as a SAL function
 * type.
 */
package ralrelor;

class TotalFunctionType extends FunctionType implements FunctionInterface
{
	/**
	 * A sequence type leaves this unchanged, and a non-function type wins outright. Otherwise left
	 * and right are merged; the result stays total only if t is total, and else takes t's
	 * property.
	 */
	@Override
	Type mostGeneralOfThisOr(Type t)
	{
		if(t instanceof SequenceType)return this;
		if(!(t instanceof FunctionType))return t;
		FunctionType f=(FunctionType)t;
		if(f instanceof TotalFunctionType)
			return TotalFunctionType.newOneOf(Type.mostGeneralOf(left(),f.left()),
					Type.mostGeneralOf(right(),f.right()));
		else
			return FunctionType.newOneOf(
				Type.mostGeneralOf(left(),f.left()),f.getProperty(),Type.mostGeneralOf(right(),f.right()));
	}

	static TotalFunctionType newOneOf(FunctionType original)
	{
		return new TotalFunctionType(PairType.newOneOf(original.right().pure(),original.left().pure()),original);
	}

	@Override
	Predicate checkOnVariable(Variable v)throws ConvertionException
	{
		return null;
	}

	/**
	 * The inverse is converted first and replaced by its canonical form. An existing canonical
	 * total function with the same member pair is reused; if none matches, a new canonical is made
	 * from a singleton set.
	 */
	@Override
	void convertToSAL()throws ConvertionException
	{
		makeMemberCannonical();

		if(!inverse.hasCannonical())inverse.convertToSAL();
		inverse=(FunctionType)inverse.cannonicalVersion();

		for(TotalFunctionType t:allUniqueCannonicalsOfType(this))
			if(t.memberPair().isSameAs(memberPair()))
			{
				setCannonical(t);
				return;
			}
		makeCannonical(SetConstant.ofSingleton(this,memberPair().arbitraryValue()));
	}

	@Override
	void outputDefinitionAsSAL()throws SALException
	{
		Generator.outputSAL(Token.OPENING_SQUARE_BRACKET,left(),Token.FUNCTION,
				inverse==null?right():right().pure(),Token.CLOSING_SQUARE_BRACKET);
	}

	private TotalFunctionType(PairType m,FunctionType o)
	{
		super(Token.TOTAL_FUNCTION,m);
		inverse=o;
	}

	@Override
	public String toString()
	{
		if(hasIdentifier()) return identifier();
		return "Total Function of "+memberType();
	}

	private FunctionType inverse;
}
