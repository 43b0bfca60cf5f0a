package ralrelor;

import java.util.List;

/**
 * Represents the Schema < X == X' invariant on state variables 
 *   X'> that is used so often to say nothing changes after 
 *   an operation
 * <br>Only defined so that we can reason on such schemas
 * <br>  and avoids having to write it out which is bulky
 * <br>
 * 
 */

class XiPredicate extends Predicate
{
	//=============================================
	//  Creation
	//=============================================

	static XiPredicate parseOne()
			throws ZException
	{ Parser.accept(Token.XI);
	return new XiPredicate(StateSchema.parseName());
	}

	static XiPredicate forSchema(StateSchema s)
	{ return new XiPredicate(s); }

	//=============================================
	//    SCHEMA
	//=============================================

	private final StateSchema stateSchema;


	/**
	 * The cast fails unless s is a StateSchema.
	 */
	private XiPredicate(Schema s)
	{ stateSchema = (StateSchema) s;}


	//============================================
	//     SECONDARY METHODS
	//============================================

	@Override
	boolean containsTheorems()
	{ return false;}

	/**
	 * Copying, negating, replacing, declaring and output are all asserted unreachable. With
	 * assertions off, copied and negated return null.
	 */
	@Override
	XiPredicate copied()
	{ assert false;
	return null;}

	@Override
	Predicate negated()
	{ assert false;
	return null;}

	@Override
	Predicate simplified(boolean restrictingGlobals)
			throws ConvertionException
	{   
		List<Predicate> conditions = stateSchema.stateVariablesUnchanged();
		// Null means there are no state variables to keep, so the predicate is simply true.
		if (conditions == null)
			return WHICH_IS_TRUE;
		if (conditions.size() == 1)
			return conditions.get(0);
		if (conditions.size() == 2)
			return both(conditions.get(0),conditions.get(1));
		// The conditions nest from the left: a, b, c gives both(both(a, b), c).
		Predicate result = conditions.get(0);
		for(Predicate p: conditions.subList(1, conditions.size()))
			result = both(result, p);
		return result;
	}

	@Override
	void replaceVariable(Variable oldOne, Expression newOne)
	{ assert false;} 

	@Override
	void createEssentialDeclarations(SAL sal)
			throws ConvertionException
	{ assert false;}

	@Override
	void outputInSAL()
			throws SALException
	{ assert false;}
}
