package ralrelor;

// class to encapsulate getting the smallest or biggest out of a set
// incorporates Z's min & max

class SetExtremeExpression extends MonadicExpression implements NumericInterface {
	static SetExtremeExpression of(Token t, Expression a) throws ZException {
		assert t == Token.MIN || t == Token.MAX;
		// This relies on the enum names matching the MIN and MAX token names; getExtreme maps them
		// back the same way.
		Extreme e = Extreme.valueOf(t.name());
		a.mustBeASetExpression();
		Parser.reportAnErrorUnless(((SetInterface) a).memberType().isNumeric(), "This should have been a number");
		return new SetExtremeExpression(e, a);
	}

	// encapsulate the minimum or maximum for SetExtremeExpressions so that both are dealt with in exactly the same way
	private enum Extreme {
		MIN {
			// A null current means the first element is always taken. The comparison is strict, so
			// the first of equal values is kept.
			boolean newOne(Constant test, Constant current) {
				if(current == null)
					return true;
				return test.integerValue() < current.integerValue();
			}
		},
		MAX {
			boolean newOne(Constant test, Constant current) {
				if(current == null)
					return true;
				return test.integerValue() > current.integerValue();
			}
		};

		// determine if it is time to update an extreme value using this smaller or bigger one
		abstract boolean newOne(Constant test, Constant current);
	}

	Token getExtreme() {
		return Token.valueOf(extreme.name());
	}

	public NumberType number() {
		if(type() instanceof LimitOnSimpleType)
			return ((LimitOnSimpleType) type()).number();
		else
			return (NumberType) type();
	}

	public NumericConstant lowerBound() {
		return number().lowerBound();
	}

	public NumericConstant upperBound() {
		return number().upperBound();
	}

	public int lowestInteger() {
		return number().lowestInteger();
	}

	public int highestInteger() {
		return number().highestInteger();
	}

	private Extreme extreme;

	SetExtremeExpression(Extreme e, Expression a) {
		extreme = e;
		// The expression's type is the member type of the set.
		setMonadic(a, ((SetInterface) a).memberType());
	}

	Expression simplified() throws ConvertionException {
		simplifyArgument();

		// An empty argument is rejected before any constant folding.
		ConvertionException.reportIf(argumentIsEmpty(), "Trying to find the " + extreme.name().toLowerCase() + "imum of an empty set");

		// A constant set is folded to its extreme; for example, the minimum of {3,1,2} becomes 1.
		if(argumentIsConstant()) {
			SetConstant c = SetConstant.from(argument());
			Constant goal = null;
			for(Constant e : c.listed().elements())
				if(extreme.newOne(e, goal))
					goal = e;
			return ConstantExpression.of(goal);
		}

		if(argument() instanceof BracketedExpression) {
			BracketedExpression a = (BracketedExpression) argument();
			// The extreme of a one-element bracketed set is that element.
			if(a.isSingleton()) {
				return a.onlyElement();
			}
		}

		return this;
	}

	SetExtremeExpression copied() {
		return new SetExtremeExpression(extreme, argument().copied());
	}

	// need to ensure that the set's type is declared
	void createEssentialDeclarations(SAL sal) throws ConvertionException {
		argument().createEssentialDeclarations(sal);
		argumentType().willBeUsedIn(sal);
		convertTypeToSAL();
	}

	void outputInSAL() throws SALException {
		// Not expected to be reached; comparisons with an extreme are written by
		// SetExtremePredicate.
		assert false;
	}
}
