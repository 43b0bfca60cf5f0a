package ralrelor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

// class to represent primitive values in sets
// the elements are null when the set holds every possible value

class SetConstant extends Constant implements SetInterface {
	// unwraps the constant held by a constant expression
	public static SetConstant from(Expression e) {
		// e must be a ConstantExpression holding a SetConstant.
		return (SetConstant) ((ConstantExpression) e).constant();
	}

	/**
	 * The array is copied into a new list.
	 */
	static SetConstant of(Constant[] e, Type t) {
		return new SetConstant((SetType) t, new ArrayList<Constant>(Arrays.asList(e)));
	}

	/**
	 * The given list is stored directly, so later changes to it show in this set.
	 */
	static SetConstant of(List<Constant> e, Type t) {
		return new SetConstant((SetType) t, e);
	}

	static SetConstant of(Set<Constant> e, Type t) {
		return new SetConstant((SetType) t, new ArrayList<Constant>(e));
	}

	/**
	 * A null element list marks the set of every value of m.
	 */
	static SetConstant ofAllOf(Type m) {
		return new SetConstant(SetType.of(m), null);
	}

	static SetConstant ofNoneOf(Type m) {
		return new SetConstant(SetType.of(m), new ArrayList<Constant>());
	}

	static SetConstant ofSingleton(SetType t, Constant value) {
		List<Constant>	e = new ArrayList<Constant>();
		e.add(value);
		return new SetConstant(t, e);
	}

	/**
	 * The member type must be bottomed; the bottom set is the singleton of its bottom constant.
	 */
	static SetConstant bottomOf(SetType t) {
		assert t.memberType().isBottomed();
		return ofSingleton(t, t.memberType().bottomConstant());
	}

	/**
	 * A parsed set constant always stands for every value of its type; sequences are rejected.
	 */
	static SetConstant parse() throws ZException {
		Type members = Type.parseDefinition();
		Parser.reportAnErrorIf(members instanceof SequenceType, "A sequence does not make sense as a constant");
		return new SetConstant(SetType.of(members), null);
	}

	/**
	 * Sizes are compared first, then containment in both directions; for example, {1,2} and {2,1}
	 * are equal.
	 */
	boolean isEqualTo(Constant other) {
		if(!(other instanceof SetConstant))
			return false;
		SetConstant s = (SetConstant) other;

		if(!s.memberType().isCompatibleWith(memberType()))
			return false;

		// a full set is compared by every value of its type
		if(elements == null || s.elements == null)
			return listed().isEqualTo(s.listed());

		if(s.numberOfElements() != elements.size())
			return false;

		for(Constant c : s.elements()) {
			if(!contains(c))
				return false;
		}

		for(Constant c : elements()) {
			if(!s.contains(c))
				return false;
		}

		return true;
	}

	/**
	 * Returns null for the full set; otherwise returns a read-only view.
	 */
	List<Constant> elements() {
		if(elements == null)
			return null;
		return Collections.unmodifiableList(elements);
	}

	/**
	 * The full set as the list of every value of its member type; any other set as it is.
	 */
	SetConstant listed() {
		return elements == null ? of(memberType().instantiatedValues(), type()) : this;
	}

	int numberOfElements() {
		return elements.size();
	}

	public SetType set() {
		return (SetType) type();
	}

	public Type memberType() {
		return set().memberType();
	}

	// 某個定数が集合の要素かどうか判断
	boolean contains(Constant c) {
		if(elements == null)
			return listed().contains(c);
		// equals is tried first; the isEqualTo loop catches structurally equal constants such as
		// tuples.
		if(elements.contains(c))
			return true;
		for(Constant e : elements) {	//念のために tupleなどを広範囲に扱えるようにここでも一括する。
			if(c.isEqualTo(e))
				return true;
		}
		return false;
	}

	// true when the set holds every possible value of its member type
	boolean containsEveryElement() {
		// A listed set also counts as full when its size equals the number of possible member
		// values.
		if(elements == null)
			return true;
		return size() == maximumNoOfElements();
	}

	/**
	 * Members must be pairs. Duplicates are kept, so {(1,a),(1,b)} gives the list [1,1].
	 */
	SetConstant domain() {
		List<Constant> result = new ArrayList<Constant>();
		for(Constant c : elements)
			result.add(((TupleConstant) c).firstElement());
		return new SetConstant(SetType.of(((PairType) memberType()).left()), result);
	}

	SetConstant range() {
		List<Constant> result = new ArrayList<Constant>();
		for(Constant c : elements)
			result.add(((TupleConstant) c).element(1));
		return new SetConstant(SetType.of(((PairType) memberType()).right()), result);
	}

	private int maximumNoOfElements() {
		return memberType().numberOfPossibleValues();
	}

	int size() {
		if(elements == null)
			return maximumNoOfElements();
		return elements.size();
	}

	/**
	 * Every listed member is checked before the type is changed; the full set always accepts.
	 */
	boolean typeHasBeenCoercedTo(Type t) throws ConvertionException {
		SetType s = (SetType) t;
		// A function has no full set, and a full set given a wider member type no longer holds every
		// value: every pair of a cross product, as X \cross \{v\}, is listed.
		if(elements == null && (s instanceof FunctionType || !memberType().isSameAs(s.memberType())) && memberType().canEasilyBeInstantiated())
			elements = memberType().instantiatedValues();
		if(elements != null)
		for(Constant c : elements()) {
			if(!s.memberType().isCompatibleWith(c.type()))
				return false;
		}
		setType(s);
		return true;
	}

	private List<Constant> elements;
	private SetConstant(SetType t, List<Constant> e) {
		setType(t);
		elements = e;
	}

	void outputDefinitionAsSAL() throws SALException {
		assert !(type() instanceof TotalFunctionType);
		assert !(type() instanceof SequenceType);

		// Functions with a boolean range are rejected.
		SALException.reportIf(type() instanceof FunctionType && ((FunctionType) type()).right() instanceof BooleanType, Limitation.BOTTOMED_BOOLEAN);

		if(elements == null) {
			Contexts.outputUse(Token.FULL, type());
		} else if(elements.isEmpty()) {
			Contexts.outputUse(Token.EMPTY, type());
		} else if(type() instanceof FunctionType) {
			Contexts.outputOnly(type(), elements.toArray(new Constant[elements.size()]));
		} else  if(containsEveryElement()) {
			Contexts.outputUse(Token.FULL, type());
		} else if(size() > maximumNoOfElements()/2) {
			List<Expression> unwanted = new ArrayList<Expression>();

			for(Constant c : memberType().everyValue())
				if(!contains(c))
					unwanted.add(ConstantExpression.of(c));

			Contexts.outputWithout(type(), unwanted.toArray(new Expression[unwanted.size()]));
		} else {
			Contexts.outputOnly(type(), elements.toArray(new Constant[elements.size()]));
		}
	}
}
