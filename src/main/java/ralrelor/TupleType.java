package ralrelor;

import java.util.ArrayList;
import java.util.List;

class TupleType extends Type {
	// Unlike in Z, signature pairs are not directly supported by SAL
	// Instead in SAL schemas are systems of pairs of Types
	// (represented as a left and right type)
	private Type[] elements;

	@Override
	boolean isCompatibleWith(Type t) {
		if (isSameAs(t)) {
			return true;
		}
		if (t instanceof LimitOnSimpleType) {
			return isCompatibleWith(((LimitOnSimpleType) t).underlyingType());
		} else if ((!(t instanceof TupleType)) || (t instanceof PairType)) {
			return false;
		}
		TupleType tuple = (TupleType) t;
		if (tuple.numberOfElements() != elements.length) {
			return false;
		}
		for (int i = 0; i < elements.length; i++) {
			if (!elements[i].isCompatibleWith(tuple.element(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	Type mostGeneralOfThisOr(Type t) {
		Type[] combined = new Type[elements.length];
		assert t instanceof TupleType;
		Type[] otherElements = ((TupleType) t).elements();
		// Both tuples must have the same number of elements; no padding is done.
		assert otherElements.length == elements.length;
		for (int i = 0; i < numberOfElements(); i++) {
			combined[i] = Type.mostGeneralOf(elements[i], otherElements[i]);
		}
		return newOneOf(combined);
	}

	static TupleType newOneOf(List<Type> members) {
		// primary use is if a power set of tuple types is required
		// either creates a new one or finds one
		return newOneOf(members.toArray(new Type[members.size()]));

	}

	static TupleType newOneOf(Type... members) {
		//can't be pair as that would be taken as the equivalent two argument construct
		assert members.length > 2;
		return new TupleType(members);
	}

	static Type parseAfter(Type first) throws ZException {
		// Assumes top level i.e. the use is a definition not for declaration
		List<Type> elements = new ArrayList<>();
		elements.add(first);
		// The first type and its cross have already been read. For A × B × C the loop adds B and
		// C, giving a three-element TupleType.
		do {
			elements.add(parseDefinitionOfSimpleOne());
		} while (Parser.acceptedTokenWas(Token.CROSS));
		if (elements.size() == 2) {
			return PairType.newOneOf(elements.get(0), elements.get(1));
		}
		return TupleType.newOneOf(elements);

	}

	@Override
	void convertToSAL() throws ConvertionException {
		Constant[] values = new Constant[numberOfElements()];
		// ensure that components have cannonical versions 
		for (int i =0; i<elements.length;i++) {
			// Components are converted first so the comparison below is made against canonical
			// component types. Each component also contributes an arbitrary value to the
			// representative constant.
			elements[i] = elements[i].convertedToSAL();
			values[i] = elements[i].arbitraryValue();
		}

		// An existing canonical with element-by-element identical types is reused, and the early
		// return prevents a duplicate canonical.
		for (TupleType t : allUniqueCannonicalsOfType(this)) {
			boolean same = true;
			if (t.numberOfElements() == elements.length) {
				for (int i = 0; i < elements.length; i++) {
					if (!t.element(i).isSameAs(elements[i])) {
						same = false;
						break;
					}
				}
				if (same) {
					// dont need to create a new cannonical version
					setCannonical(t);
					return;
				}
			}
		}

		makeCannonical(TupleConstant.ofTypeAndValues(this, values));
		// Ensure cannonical versions of structiures being used by bottomed ones
		// Need to set for elements as elements are strctures and may not have been
		// converted previously (e.g. may be part of other bottomed constants
		if (this.hasBottomedVersion() && this.bottomed() != this) {
			Type[] bottoms = ((TupleType) this.bottomed()).elements();
			for (int i = 0; i < bottoms.length; i++) {
				// The bottomed version's elements are replaced in place by their canonical
				// versions.
				bottoms[i] = bottoms[i].cannonicalVersion();
			}
		}

	}

	@Override
	boolean isWithin(Type t) throws ConvertionException {
		assert t instanceof TupleType;
		TupleType tu = (TupleType) t;
		assert this.numberOfElements() == tu.numberOfElements();
		for (int i = 0; i < numberOfElements(); i++) {
			if (!elements[i].isWithin(tu.element(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	void outputDefinitionAsSAL() throws SALException {
		Generator.outputBracketed(Token.OPENING_SQUARE_BRACKET, elements);
	}

	TupleType() {
		
	}
	private TupleType(Type... e) {
		elements = e;
	}

	int numberOfElements() {
		return elements.length;
	}

	Type[] elements() {
		return elements;
	}

	Type element(int i) {
		assert i>=0;
		assert i< numberOfElements() : i + " "+numberOfElements();
		return elements[i];
	}

	@Override
	public String toString() {
		//simple override of simple override to avoid
		//including same identifier
		//recursively in the indentifier or 
		//outputting an identifier in declarations
		if (hasIdentifier()) {
			return identifier();
		}
		
		String result = "";
		for (Type t : elements) {
			if (result.length() != 0) {
				result += ", ";
			}
			result += t;
		}
		return "Tuple (" + result + ")";
	}

	@Override
	void setArtificialIdentifier() {
		for (Type t : elements) {
			// Every element needs a SAL identifier before the name can be composed.
			t.mustHaveIdentifierInSAL();
		}
		// The name folds pairwise from the left: (A, B, C) becomes forPair(forPair(A, B), C).
		String result = ArtificialTypeIdentifier.forPair(elements[0], elements[1]);
		for (int i = 2; i < elements.length; i++) {
			result = ArtificialTypeIdentifier.forPair(result, elements[i]);
		}
		setIdentifier(result);
	}

	@Override
	void createBottomedVersion() {
		// can only create if created from pure types
		assert isPure();
		// should nt be aready created
		assert hasBottomedVersion() == false;
		boolean bottomAlready = true;
		Type[] bottomedElements = new Type[elements.length];
		Constant[] bottomConstants = new Constant[elements.length];
		for (int i = 0; i < elements.length; i++) {
			if (elements[i].isBottomed()) {
				bottomedElements[i] = elements[i];
			} else {
				bottomedElements[i] = elements[i].withBottom();
				bottomAlready = false;
			}
			bottomConstants[i] = bottomedElements[i].bottomConstant();
		}
		// Simple bottomed instance is already bottomed
		if (bottomAlready) {
			convertToBottomed(TupleConstant.bottomOf(this, bottomConstants));
		} else {
		TupleType b = new TupleType(bottomedElements);
		setBottomedVersion(b, TupleConstant.bottomOf(b, bottomConstants));
		}
	}

	@Override
	int numberOfPossibleValues() {
		int n = 1;
		for (Type t : elements) {
			// This is the product of the element counts, so 3 and 4 values give 12.
			n = n * t.numberOfPossibleValues();
		}
		return n;
	}

	@Override
	void willBeUsedIn(SAL sal) throws ConvertionException {
		if (needsNothingMoreThanMarkForUseIn(sal)) {
			return;
		}
		for (int i = 0; i < elements.length; i++) {
			// Elements are replaced by the versions returned for this SAL.
			elements[i] = elements[i].asUsedIn(sal);
		}
	}

	@Override
	boolean easyToInstantiate() {
		for (Type t : elements) {
			if (!t.canEasilyBeInstantiated()) {
				return false;
			}
		}
		return true;
	}

	@Override
	void instantiateValues() {
		assert elements != null;
		// For each element mark for use in instantiated values
		for (Type t : elements) {
			// Elements are marked before the combinations are built from their instantiated
			// values.
			t.mustBeInstantiated();
		}
		// separate method so that type can be converted without marking for use in instantiated values
		instantiateConstantValues();

	}

	@Override
	void instantiateConstantValues() {
		// Cartesian product of values if instantiated
		int size = elements.length;
		
		@SuppressWarnings("unchecked")
		List<Constant>[] constants = new List[size];
		for (int i = 0; i < size; i++) {
			constants[i] = elements[i].instantiatedValues();
		}

		int[] positions = new int[size];
		for (int i = 0; i < size; i++) {
			positions[i] = 0;
		}
		boolean finished = false;
		do {
			Constant[] combination = new Constant[size];
			for (int i = 0; i < size; i++) {
				combination[i] = constants[i].get(positions[i]);
			}
				addToValueList(TupleConstant.ofTypeAndValues(this, combination));

			// This works like an odometer: the last position advances fastest. Sizes 2 and 3 give
			// 6 tuples in the order (0,0), (0,1), (0,2), (1,0), and so on. Reaching -1 means every
			// position has wrapped back to 0.
			for (int i = size - 1; i >= -1; i--) {
				if (i == -1) {
					// finished and have created all possible combinations
					finished = true;
				} else {
					if (positions[i] < constants[i].size() - 1) {
						positions[i]++;
						break;
					} else {
						positions[i] = 0;
					}
				}
			}
		} while (finished == false);
	}
}
