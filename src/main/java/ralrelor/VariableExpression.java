/*
 * Wraps a Variable so it can appear in expressions, taking its type from the variable. The type is
 * copied when the wrapper is built and copied again after the variable is converted for SAL. Each
 * typed interface method casts that type to the kind it expects, so a caller must only use the
 * views that match the variable's type. Simplification and convertToConstant replace a global
 * variable that is a constant with a ConstantExpression. Substitution swaps in another expression
 * wherever this exact variable object appears.
 */
package ralrelor;

/**
 * Expression for a variable
 * <br>relevant interfaces all need to be implemented as a result
 * <br>
 * 
 */

class VariableExpression extends Expression
implements SequenceInterface, FunctionInterface, RelationInterface,
SetInterface, NumericInterface
{
	//===========================================
	//    Creation
	//===========================================

	static VariableExpression of(Variable v)
	{ return new VariableExpression(v); }

	//===========================================
	//    VARIABLE
	//===========================================

	private final Variable variable;

	Variable getVariable()
	{return variable;}

	//===========================================
	//    OPERATION INTERFACES
	//===========================================


	@Override
	public NumberType number()
	{ if (type() instanceof LimitOnSimpleType)
		return ((LimitOnSimpleType) type()).number(); // e.g. limit of a number
	// Any type other than a LimitOnSimpleType must be a NumberType, or this cast throws
	// ClassCastException.
	return (NumberType) type();
	}

	@Override
	public NumericConstant lowerBound() 
	{ return number().lowerBound();}
	@Override
	public NumericConstant upperBound() 
	{ return number().upperBound();}
	@Override
	public int lowestInteger() 
	{ return number().lowestInteger();}
	@Override
	public int highestInteger() 
	{ return number().highestInteger();}

	/**
	 * Like function, relation and set below, this assumes the type is of the matching kind. Any
	 * other type throws ClassCastException.
	 */
	@Override
	public SequenceType sequence()
	{ return (SequenceType) type(); }
	@Override
	public Type elementType()
	{ return sequence().elementType();}

	@Override
	public FunctionType function() 
	{ return (FunctionType) type();}

	@Override
	public RelationType relation()
	{ return (RelationType) type();}
	@Override
	public PairType memberPair()
	{ return relation().memberPair();}
	@Override
	public Type left()
	{ return relation().left();}
	@Override
	public Type right()
	{ return relation().right();}

	@Override
	public SetType set() 
	{ return (SetType) type();}
	@Override
	public Type memberType()
	{ return set().memberType();}


	//===========================================
	//    SECONDARY METHODS
	//===========================================	

	private VariableExpression(Variable v)
	{ variable = v;
	// Copies the variable's type as it stands now. createEssentialDeclarations copies it again
	// after the variable has been converted.
	assignType(v.type());
	}

	@Override 
	public String toString()
	{return variable.identifier();}

	@Override
	Expression simplified()
	{ if (!(variable instanceof GlobalVariable))
		return this;
	GlobalVariable g = (GlobalVariable) variable;
	if (!g.isConstant())
		return this;
	return ConstantExpression.of(g.asConstant());
	}

	/**
	 * @return expression after converting variable to constant
	 *    if possible, else throws exception 
	 */ 
	Expression convertToConstant()
			throws ConvertionException
	{ assert variable instanceof GlobalVariable;
	GlobalVariable g = (GlobalVariable) variable;
	// Unlike simplified, this turns the global variable into a constant when it is not one yet, so
	// the variable itself changes for every other expression that uses it.
	if (!g.isConstant())
		g.makeIntoConstant();
	return ConstantExpression.of(g.asConstant());
	}

	@Override
	VariableExpression copied()
	{ return new VariableExpression(variable);}


	@Override
	Expression replaceVariable(Variable oldOne, Expression newOne)
	{ if (variable == oldOne)
		return newOne;
	else
		return this;}

	@Override
	void createEssentialDeclarations(SAL sal)
			throws ConvertionException
	{ variable.convertTo(sal);// need to check it can be converted
	assignType(variable.type());
	}

	@Override
	void outputInSAL()
			throws SALException
	{ Generator.outputSAL(variable);}

}
