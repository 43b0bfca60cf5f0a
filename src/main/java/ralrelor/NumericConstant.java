/*
 * Represents numeric literals and named numeric constants, and keeps in static fields the range of
 * parsed literals that NumberType.setBounds later reads. Through NumericInterface a constant acts
 * as a one-point range. An unknown value is fixed at the current maximum by value(). Otherwise
 * convertTo fills it from an arbitrary value of its type while picking a type declared in the SAL.
 */
package ralrelor;

class NumericConstant extends Constant implements NumericInterface {

	private static final Integer DEFAULT_BIGGEST = 2;
	private static final Integer DEFAULT_SMALLEST = -1;

	private static int MAXIMUM = DEFAULT_BIGGEST;

	static int getMaximum() {
		return MAXIMUM;
	}

	private static int MINIMUM = DEFAULT_SMALLEST;

	static int getMinimum() {
		return MINIMUM;
	}

	static void resetMaximumAndMinimum() {
		MAXIMUM = DEFAULT_BIGGEST;
		MINIMUM = DEFAULT_SMALLEST;
	}

	/**
	 * Raises the maximum to exactly i, whereas parse keeps it one above the largest literal.
	 */
	static void couldGoUpTo(int i) {
		assert i > 0;
		if (i > MAXIMUM)
			MAXIMUM = i;
	}

	static NumericConstant from(Expression e) {
		return (NumericConstant) ((ConstantExpression) e).constant();
	}

	static NumericConstant from(NumericGlobalVariable g) {
		assert g.isConstant();
		return (NumericConstant) g.asConstant();
	}

	static NumericConstant of(int i) {
		return new NumericConstant(NumberType.typeOfConstant(i), i);
	}

	static NumericConstant of(Type t) {
		return new NumericConstant(t, null);
	}

	static NumericConstant of(NumberType t, int i) {
		return new NumericConstant(t, i);
	}

	static NumericConstant of(NumberType t, NumericConstant i) {
		return new NumericConstant(t, i.integerValue());
	}

	static NumericConstant of(NumericInterface t, int i) {
		return new NumericConstant(t.number(), i);
	}

	static NumericConstant parse() throws ZException {
		Parser.nextTokenMustBe(Token.SOMENUMBER);

		int i = Parser.nextNumber();

		// Keeps the maximum strictly above and the minimum strictly below every literal, e.g. the
		// defaults 2 and -1 with literal 5 give a maximum of 6, and literal -3 gives a minimum of
		// -4.
		if (i >= MAXIMUM)
			MAXIMUM = i + 1;
		if (i <= MINIMUM)
			MINIMUM = i - 1;

		Parser.acceptToken();

		return NumericConstant.of(i);
	}

	@Override
	Type type() {
		if (getType() != null)
			return getType();

		return NumberType.typeOfConstant(value);
	}

	@Override
	boolean isEqualTo(Constant c) {
		if (c == this)
			return true;
		if (c instanceof NumericConstant)
			return value.intValue() == c.integerValue();
		return false;
	}

	private Integer value = null;

	int value() {
		// An unknown value is fixed for good at the maximum current at the first call.
		if (value == null)
			value = MAXIMUM;
		return value;
	}

	void setValue(int v) {
		this.value = v;
	}

	@Override
	int integerValue() {
		return value();
	}

	void setTypeIfNecessary(Type t) {
		if (type() == null && hasIdentifier())
			setType(t);
	}

	/**
	 * With an unknown value, isLessThan, isLessThanOrEqualTo and isGreaterThan answer false, but
	 * isGreaterThanOrEqualTo answers true.
	 */
	boolean isLessThan(Constant c) {
		if (value == null)
			return false;
		return value() < c.integerValue();
	}

	boolean isLessThanOrEqualTo(Constant c) {
		if (this.value == null)
			return false;
		return this.value.intValue() <= c.integerValue();
	}

	boolean isGreaterThan(Constant c) {
		if (value == null)
			return false;
		return value.intValue() > c.integerValue();
	}

	boolean isGreaterThanOrEqualTo(Constant c) {
		if (value == null)
			return true;
		return value.intValue() >= c.integerValue();
	}

	@Override
	public NumberType number() {
		if (type() instanceof LimitOnSimpleType)
			return ((LimitOnSimpleType) type()).number();
		return (NumberType) type();
	}

	@Override
	public NumericConstant lowerBound() {
		return this;
	}

	@Override
	public NumericConstant upperBound() {
		return this;
	}

	@Override
	public int lowestInteger() {
		return value;
	}

	@Override
	public int highestInteger() {
		return value;
	}

	private NumericConstant(Type t, Integer i) {
		assert t.isNumeric();
		setType(t);
		value = i;
	}

	@Override
	public String toString() {
		return (hasIdentifier() ? identifier() : "An unnamed constant ") + " whose value is "
				+ (value == null ? "unknown" : value);
	}

	@Override
	void convertTo(SAL sal) throws ConvertionException {
		if (isGoingToBeUsedInSAL())
			return;

		// A named, typed constant keeps its type in SAL form; otherwise the narrowest basic type
		// for the value is used, swapped for a declared wider one when undeclared, and only a
		// named constant receives it.
		if (getType() != null && hasIdentifier())
			setType(type().asUsedIn(sal));
		else {
			NumberType t = (NumberType) type();
			if (!sal.declarationsAlreadyInclude(t))
				t = NumberType.alternativeFor(t, sal);
			if (hasIdentifier())
				setType(t.asUsedIn(sal));
		}

		if (value == null)
			value = type().arbitraryValue().integerValue();

		setUsedInSAL();

		// A type with an artificial identifier must be declared before this constant.
		if (type().hasArtificialIdentifier())
			sal.typeMustBeDeclaredFirst(this);
	}

	@Override
	public void outputDefinitionAsSAL() throws SALException {
		Generator.outputSAL(value);
	}
}
