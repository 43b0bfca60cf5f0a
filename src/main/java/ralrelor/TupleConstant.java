/*
 * Tuple-valued constants that keep a typed array of element constants, built from a pair type's
 * bottoms, from a parsed tuple expression whose elements are each converted, or from given values,
 * then compared element by element and written to SAL as a round-bracketed list.
 */
package ralrelor;

class TupleConstant extends Constant {

	private final Constant[] elements;

	static TupleConstant bottomOf(PairType p) {
		// A pair's bottom is the pair of its left and right types' bottom constants.
		return new TupleConstant(p, p.left().bottomConstant(), p.right().bottomConstant());
	}

	static TupleConstant bottomOf(TupleType t, Constant[] constants) {
		return new TupleConstant(t, constants);
	}

	static TupleConstant from(Expression e) {
		TupleExpression te = (TupleExpression) e;
		// The cast assumes the expression is a tuple expression, and the array has one slot per
		// element.
		Constant[] constants = new Constant[te.noOfElements()];
		for (int i = 0; i < te.noOfElements(); i++) {
			constants[i] = Constant.from(te.element(i));
		}
		return new TupleConstant(e.type(), constants);
	}

	static TupleConstant ofTypeAndValues(Type t, Constant... constants) {
		// Used when creating instantiated domains
		// Either constants (e.g. schemas binding) or variables (e.g. Cartesian product
		// or nested tuples)
		return new TupleConstant(t, constants);
	}

	@Override
	boolean isEqualTo(Constant other) {
		if (!type().isCompatibleWith(other.type())) {
			return false;
		}
		// easy to coompare if same type as so simple to extract elements
		TupleConstant t = (TupleConstant) other;
		for (int i = 0; i < elements.length; i++) {
			if (!element(i).isEqualTo(t.element(i))) {
				return false;
			}
		}
		return true;

	}

	Constant element(int i) {
		return elements[i];
	}

	Constant firstElement() {
		return elements[0];
	}

	private TupleConstant(Type t, Constant... constants) {
		setType(t);
		elements = new Constant[constants.length];
		// The elements are copied, so later changes to the caller's array do not alter this
		// constant.
		System.arraycopy(constants, 0, elements, 0, constants.length);
	}

	@Override
	void outputDefinitionAsSAL() throws SALException {
		Generator.outputBracketed(Token.OPENING_ROUND_BRACKET, elements);

	}
}
