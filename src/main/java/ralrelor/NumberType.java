/*
 * Models Z's three basic number types and derived numeric ranges for translation into SAL. The
 * three shared instances get identifiers and bound constants at class load. The static setBounds()
 * later resizes them to the literal range recorded by NumericConstant and puts BOTTOM just above
 * it. Range and base comparisons pick a type covering two others, and an undeclared basic type can
 * be swapped for a declared wider one. A type may get a bottomed twin whose top is BOTTOM, and it
 * prints as a square-bracketed range.
 */
package ralrelor;

class NumberType extends Type implements NumericInterface {

	/**
	 * these are the basic numeric types that Z has.
	 */
	static final NumberType INTEGER = new NumberType(Base.INT), NATURAL = new NumberType(Base.NAT),
			MORETHANZERO = new NumberType(Base.NAT1);

	static {
		INTEGER.setIdentifier("INT");
		NATURAL.setIdentifier("NAT");
		MORETHANZERO.setIdentifier("NZNAT");
		// INTEGER's upper bound object is reused as the top of NATURAL and MORETHANZERO, so
		// setting that one constant's value later moves the top of all three; the lower bounds
		// stay separate objects.
		INTEGER.setBounds(NumericConstant.of(INTEGER, -1), NumericConstant.of(MORETHANZERO, 1));
		NATURAL.setBounds(NumericConstant.of(NATURAL, 0), INTEGER.getUpper());
		MORETHANZERO.setBounds(NumericConstant.of(MORETHANZERO, 1), INTEGER.getUpper());
	}

	/**
	 * Determine the type of any number.
	 * 
	 * @param n a number found in the Z source
	 * @return the narrowest basic type containing that number
	 */
	static NumberType typeOfConstant(int n) {
		// Example: -5 gives INTEGER, 0 gives NATURAL, 7 gives MORETHANZERO.
		if (n < 0)
			return INTEGER;
		else if (n == 0)
			return NATURAL;
		else
			return MORETHANZERO;
	}

	/**
	 * Finds a wider basic number type that is already declared in the SAL, so that
	 * it can stand in for the given one.
	 * 
	 * @param t a basic number type not yet declared in the SAL
	 * @param sal the SAL being generated
	 * @return NATURAL or INTEGER if one of them is already declared and wider,
	 *         otherwise the given type
	 */
	static NumberType alternativeFor(Type t, SAL sal) {
		NumberType n = (NumberType) t;
		assert !sal.declarationsAlreadyInclude(n);
		// NAT1 tries NATURAL and then, by falling through, INTEGER; NAT tries only INTEGER.
		// Example: with only INTEGER declared, a NAT1 type comes back as INTEGER.
		switch (n.base()) {
		case NAT1:
			if (sal.declarationsAlreadyInclude(NumberType.NATURAL))
				return NumberType.NATURAL;
			// falls through
		case NAT:
			if (sal.declarationsAlreadyInclude(NumberType.INTEGER))
				return NumberType.INTEGER;
			break;
		case INT: // nothing is wider than INT
			break;
		default:
			assert false;
			return null;
		}
		return n; // no declared alternative, so keep the original
	}

	@Override
	boolean isBasic() {
		return pure() == INTEGER || pure() == NATURAL || pure() == MORETHANZERO;
	}

	@Override
	boolean isCompatibleWith(Type t) {
		return t.isNumeric();
	}

	@Override
	boolean isNumeric() {
		return true;
	}

	@Override
	Type mostGeneralOfThisOr(Type k) {
		if (k instanceof LimitOnSimpleType)
			return this;
		return mostGeneralNumberOf(this, k);
	}

	static Type mostGeneralNumberOf(Type j, Type k) {
		NumberType i = ((NumericInterface) j).number();
		NumberType h = ((NumericInterface) k).number();

		// When either side is basic only the bases count: equal bases favour the basic side,
		// otherwise the wider base wins, e.g. a basic NAT against a NAT1 gives the NAT side.
		if (i.isBasic() || h.isBasic()) {
			if (i.base() == h.base())
				if (i.isBasic())
					return i;
				else
					return h;
			if (h.base().hasWiderRangeThan(i.base()))
				return h;
			return i;
		} else {
			// Neither side basic: if one range contains the other the outer one is returned,
			// otherwise a new subrange spans both, e.g. [0..3] and [2..5] give [0..5].
			if (h.lowerBound().isGreaterThanOrEqualTo(i.lowerBound())
					&& h.upperBound().isLessThanOrEqualTo(i.upperBound()))
				return i;
			if (i.lowerBound().isGreaterThanOrEqualTo(h.lowerBound())
					&& i.upperBound().isLessThanOrEqualTo(h.upperBound()))
				return h;
			if (i.lowerBound().isLessThan(h.lowerBound()))
				return LimitOnSimpleType.newOneFromSubrange(i.lowerBound(), h.upperBound());
			return LimitOnSimpleType.newOneFromSubrange(h.lowerBound(), i.upperBound());
		}
	}

	static NumberType copyOf(Type t) {
		assert t instanceof NumberType;
		assert t.isBasic();
		// The copy holds the same bound constant objects, so a later value change to them shows in
		// both types.
		return new NumberType((NumberType) t);
	}

	static NumberType parseADeclaration() throws ZException {
		NumberType number = null;
		switch (Parser.acceptedToken()) {
		case INTEGER:
			number = INTEGER;
			break;
		case NATURAL:
			number = NATURAL;
			break;
		case NATURALFROM1:
			number = MORETHANZERO;
			break;
		default:
			assert false;
		}
		return number;
	}

	/**
	 * The value standing for bottom in bottomed number types; once the bounds are
	 * set it lies just above the maximum.
	 */
	static final NumericConstant BOTTOM = NumericConstant.of(NumberType.MORETHANZERO, 1);

	@Override
	void convertToSAL() throws ConvertionException {
		// Only the first call makes the canonical form, a new constant of this type holding
		// INTEGER's top value as it stands at this moment.
		if (hasCannonical())
			return;

		makeCannonical(NumericConstant.of(this, INTEGER.upperBound()));
	}

	@Override
	boolean isWithin(Type u) throws ConvertionException {
		NumericInterface n = (NumericInterface) u;
		// True when u's range covers this one: u's lower bound is not above ours and u's upper
		// bound is at least ours.
		return !n.lowerBound().isGreaterThan(lowerBound()) && n.upperBound().isGreaterThanOrEqualTo(upperBound());
	}

	static void setBounds() {
		// Needs the parsed minimum and maximum; writing into INTEGER's bound objects also moves
		// the shared top of NATURAL and MORETHANZERO. Example: literals up to 5 give a maximum of
		// 6 and a BOTTOM of 7.
		NumberType.INTEGER.setBounds(NumericConstant.getMinimum(), NumericConstant.getMaximum());

		// bottom lies just above every value in use
		NumberType.BOTTOM.setValue(NumericConstant.getMaximum() + 1);

		NumberType.INTEGER.clearValueList();
		NumberType.NATURAL.clearValueList();
		NumberType.MORETHANZERO.clearValueList();
	}

	@Override
	void outputDefinitionAsSAL() throws SALException {
		if (setComprehensionForPureWasOutput())
			return;

		// A bottomed type prints BOTTOM as its top, so its range gains the one value above the
		// maximum.
		Generator.outputSAL(Token.OPENING_SQUARE_BRACKET, lowerBound, Token.ELIPSE,
				isBottomed() ? BOTTOM : upperBound, Token.CLOSING_SQUARE_BRACKET);
	}

	private enum Base {
		INT, NAT, NAT1;

		NumberType usedIn() {
			switch (this) {
			case NAT1:
				return NumberType.MORETHANZERO;
			case NAT:
				return NumberType.NATURAL;
			case INT:
				return NumberType.INTEGER;
			default:
				return null;
			}
		}

		NumericConstant smallest() {
			return usedIn().lowerBound();
		}

		private boolean hasWiderRangeThan(Base b) {
			switch(this) {
			case NAT1:
				return false;
			case NAT:
				return b != INT;
			case INT:
				return true;
			default:
				return false;
			}
		}
	}

	private Base base;

	Base base() {
		return base;
	}

	private NumberType(Base b) {
		base = b;
	}

	private NumberType(NumberType n) {
		base = n.base();
		lowerBound = n.lowerBound();
		upperBound = n.upperBound();
	}

	private NumericConstant lowerBound;

	private NumericConstant upperBound;

	private NumericConstant getUpper() {
		return upperBound;
	}

	private void setBounds(NumericConstant l, NumericConstant u) {
		lowerBound = l;
		upperBound = u;
	}

	private void setBounds(int l, int h) {
		lowerBound.setValue(l);
		upperBound.setValue(h);
	}

	private NumberType(Base b, NumericConstant l) {
		base = b;
		lowerBound = l;
		upperBound = BOTTOM;
	}

	@Override
	public String toString() {
		if (isBottomed() && hasPureVersion())
			return pure().identifier();
		return identifier();
	}

	@Override
	void setArtificialIdentifier() {
		assert false;
	}

	@Override
	void createBottomedVersion() {
		// The original needs its SAL identifier first, since the twin's identifier is made from
		// this type.
		mustHaveIdentifierInSAL();
		NumberType bottomed = new NumberType(base, lowerBound);
		setBottomedVersion(bottomed, BOTTOM);
		bottomed.setIdentifier(identifierForBottomed(this));
	}

	@Override
	void willBeUsedIn(SAL sal) throws ConvertionException {
		if (needsNothingMoreThanMarkForUseIn(sal))
			return;

		if (isBasic())
			sal.includeInPossibleDeclarations(cannonicalVersion());

		mustBeDeclaredIn(sal);
	}

	@Override
	boolean easyToInstantiate() {
		return true;
	}

	@Override
	void instantiateConstantValues() {
		// Adds one constant per integer from lower to upper inclusive, e.g. bounds -1 and 2 add
		// -1, 0, 1 and 2; each is typed by its own value, not by this type.
		for (Integer i = lowerBound.integerValue(); i <= upperBound.integerValue(); i++)
			addToValueList(NumericConstant.of(i.intValue()));

	}

	@Override
	void instantiateValues() {
		instantiateConstantValues();
	}

	@Override
	int numberOfPossibleValues() {
		// A bottomed type counts its pure type's values plus bottom, e.g. a pure [0..3] has 4 and
		// its bottomed twin 5.
		if (isBottomed())
			return pure().numberOfPossibleValues() + 1;
		return upperBound.value() - lowerBound.value() + 1;
	}

	@Override
	public NumberType number() {
		return this;
	}

	@Override
	public NumericConstant lowerBound() {
		return lowerBound;
	}

	@Override
	public NumericConstant upperBound() {
		return upperBound;
	}

	@Override
	public int lowestInteger() {
		return lowerBound().integerValue();
	}

	@Override
	public int highestInteger() {
		return upperBound().integerValue();
	}
}
