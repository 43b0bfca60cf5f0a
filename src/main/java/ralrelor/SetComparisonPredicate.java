package ralrelor;

// class representing binary predicates about sets, they take different syntax but are all represented as one subset comparison

class SetComparisonPredicate extends Predicate {
	/**
	 * l has already been parsed; the next token must be one of the four subset or superset
	 * operators.
	 */
	static Predicate parseAfter(Expression l) throws ZException {
		Parser.reportAnEarlierErrorUnless(l.isASet(), "this can only be applied to a set");

		Parser.reportAnErrorIf(l.isComplexSetComprehension(), Limitation.COMPLEX_SET_COMPREHENSIONS);

		Token op = Parser.acceptedToken();
		Expression r = Expression.parse();
		// Type compatibility is checked only when neither side is the empty expression.
		if(!(l instanceof EmptyExpression) && !(r instanceof EmptyExpression))
			r.typeMustBeCompatibleWith(l.type());
		
		Parser.reportAnErrorIf(r.isComplexSetComprehension(), Limitation.COMPLEX_SET_COMPREHENSIONS);

		// With both sides empty, the non-strict operators give true and the strict ones give
		// false.
		if(l instanceof EmptyExpression && r instanceof EmptyExpression)
			return SimplePredicate.of(op == Token.SUBSETEQ || op == Token.SUPSETEQ);

		// this must be a relation, find the smaller and bigger side of the relation
		switch(op) {
			// The constructor stores its first argument as bigger, so here r becomes bigger and l
			// becomes smaller; SUPSET and SUPSETEQ pass them the other way round.
			case SUBSET:	return new SetComparisonPredicate(r, l, false);
			case SUBSETEQ:	return new SetComparisonPredicate(r, l, true);
			case SUPSET:	return new SetComparisonPredicate(l, r, false);
			case SUPSETEQ:	return new SetComparisonPredicate(l, r, true);
			default:		assert false : op;
			return null;
		}
	}

	// at this point they can all be thought of just as a smaller than or equal to as comparison
	private Expression smaller;
	private Expression bigger;
	private boolean includesEquality;

	private Type generalType;

	/**
	 * First argument goes to bigger, second to smaller.
	 */
	SetComparisonPredicate(Expression b, Expression s, boolean e) {
		smaller = s;
		bigger = b;
		includesEquality = e;
	}

	boolean containsTheorems() {
		return false;
	}

	Predicate copied() {
		// Passes bigger first, matching the constructor, so the copy keeps the same roles.
		return new SetComparisonPredicate(bigger.copied(), smaller.copied(), includesEquality);
	}

	Predicate negated() {
		return Predicate.isnt(this);
	}

	Predicate simplified(boolean restrictingGlobals) throws ConvertionException {
		// Two subranges are compared with the subrange's own tests before the operands are
		// simplified.
		if(smaller instanceof SubrangeExpression && bigger instanceof SubrangeExpression)
			if(includesEquality)
				return ((SubrangeExpression) smaller).testIsSubsetOfOrEqualTo(bigger).simplified(restrictingGlobals);
			else
				return ((SubrangeExpression) smaller).testIsSubsetOf(bigger).simplified(restrictingGlobals);

		// The operands are simplified before the emptiness checks; for example, a comprehension
		// whose predicate simplifies to false becomes an EmptyExpression here.
		smaller = smaller.simplified();
		bigger = bigger.simplified();

		if(bigger instanceof EmptyExpression) {
			if(includesEquality)
				return SimplePredicate.of(smaller instanceof EmptyExpression);
			else
				// this can only be satisfied by a set which is properly smaller than the empty set, i.e. a set which can't exist
				return Predicate.WHICH_IS_FALSE;
		}

		if(smaller instanceof EmptyExpression)
			return SimplePredicate.of(includesEquality);

		// Both bracketed and constant operands are cast to ExplicitSetExpression.
		if((smaller instanceof BracketedExpression || smaller instanceof ConstantExpression) && (bigger instanceof BracketedExpression || bigger instanceof ConstantExpression)) {
			if(includesEquality)
				return ((ExplicitSetExpression) smaller).testIsSubsetOfOrEqualTo(bigger).simplified(restrictingGlobals);
			else
				return ((ExplicitSetExpression) smaller).testIsSubsetOf(bigger).simplified(restrictingGlobals);
		}

		Expression.checkLiteralSetTypes(smaller, bigger, "Set comparison");
		return this;
	}

	void replaceVariable(Variable oldOne, Expression newOne) {
		smaller = smaller.replaceVariable(oldOne, newOne);
		bigger = bigger.replaceVariable(oldOne, newOne);
	}

	void createEssentialDeclarations(SAL sal) throws ConvertionException {
		smaller.createEssentialDeclarations(sal);
		bigger.createEssentialDeclarations(sal);

		// generalType is taken from the unwrapped operands, before any ConvertExpression wrapping.
		generalType = Type.mostGeneralOf(smaller, bigger).asUsedIn(sal);

		// a sequence is taken by the function context from its index type
		if(generalType instanceof SequenceType) NumberType.MORETHANZERO.mustBeDeclaredIn(sal);
		// Only when exactly one side is a function is that side wrapped in ConvertExpression; when
		// both or neither are functions, nothing changes.
		if(bigger.isAFunction() != smaller.isAFunction()) {
			if(bigger.isAFunction())
				bigger = ConvertExpression.of(bigger, sal);
			if(smaller.isAFunction())
				smaller = ConvertExpression.of(smaller, sal);
		}
	}

	void outputInSAL() throws SALException {
		// smaller is emitted before bigger.
		Contexts.outputUse(generalType, includesEquality ? Token.SUBSETEQ : Token.PROPER_SUBSET, smaller, bigger);
	}
}
