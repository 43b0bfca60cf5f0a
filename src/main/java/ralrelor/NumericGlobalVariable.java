/*
 * Narrows the possible values of a numeric global variable as restrictions arrive, then turns what
 * is left into a subrange type and a predicate. The possible values are the range
 * lowerBound..upperBound plus either a set of excluded values inside it or a sorted list of the
 * only allowed values. Each restriction either reports an impossible combination through
 * ConvertionException or tightens this state. The variable becomes a constant once one value
 * remains, and restrictions() then rewrites the type and builds the extra predicate.
 */
package ralrelor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class NumericGlobalVariable extends GlobalVariable {

	static NumericGlobalVariable from(Expression e) {
		return (NumericGlobalVariable) ((VariableExpression) e).getVariable();
	}

	int lowerBound() {
		return lowerBound;
	}

	int upperBound() {
		return upperBound;
	}

	int asIntegerConstant() {
		assert isConstant();
		return asConstant().integerValue();
	}

	/**
	 * Both are 0 until setLimits copies them from the type.
	 */
	private int lowerBound, upperBound;

	/**
	 * except and restricted are never both set; restricted stays in ascending order, which
	 * mustBeAbove and mustBeBelow rely on when trimming its ends.
	 */
	private Set<Integer> except = null;
	private List<Integer> restricted = null;

	NumericGlobalVariable(Type t) {
		super(t);
		assert t.isNumeric();
	}

	@Override
	void cantBe(Constant impossible) throws ConvertionException {
		if (impossible instanceof SetConstant) {
			for (Constant c : ((SetConstant) impossible).elements())
				cantBe(c);

			return;
		}

		int x = impossible.integerValue();

		if (isConstant()) {
			ConvertionException.reportUnless(asIntegerConstant() != x, "an impossible restriction on " + identifier());
			return;
		}

		// Values outside the range change nothing and a value at an end moves that end inward,
		// e.g. bounds 0..5 with cantBe(0) give 1..5, while cantBe(3) adds 3 to except.
		if (x < lowerBound)
			return;
		else if (x == lowerBound)
			lowerBound++;
		else if (x < upperBound) {
			if (restricted == null) {
				if (except == null)
					except = new HashSet<Integer>();
				except.add(x);
				return;
			}

			// remove the value, not the element at that index
			restricted.remove(Integer.valueOf(x));

			// One allowed value left makes the variable that constant.
			if (restricted.size() == 1)
				for (int i : restricted)
					setAsConstant(i);
		} else if (x == upperBound)
			upperBound--;
		else
			return;

		if (lowerBound == upperBound)
			setAsConstant(lowerBound);
	}

	@Override
	void mustBe(Constant mandatory) throws ConvertionException {
		if (isConstant()) {
			ConvertionException.reportUnless(asConstant().isEqualTo(mandatory),
					"an impossible restriction on " + identifier());
			return;
		}

		int m = mandatory.integerValue();

		// A value already excluded, or not among the allowed ones, can't be made mandatory.
		if (except != null)
			for (int e : except)
				ConvertionException.reportUnless(m != e, "an impossible restriction on " + identifier());
		if (restricted != null)
			ConvertionException.reportUnless(restricted.contains(m), "an impossible restriction on " + identifier());

		ConvertionException.reportUnless(lowerBound <= m && upperBound >= m,
				"an impossible restriction on " + identifier());

		setAsConstant(m);
	}

	void mustBeAbove(int l) throws ConvertionException {
		if (isConstant()) {
			ConvertionException.reportUnless(l < asConstant().integerValue(),
					"there is an impossible restriction on " + identifier());
			return;
		}

		if (l < lowerBound())
			return;

		// The smallest entry is removed first, then each further entry not above l, e.g. [1, 4, 7]
		// above 3 leaves [4, 7] with a lower bound of 4.
		if (restricted != null) {
			do {
				restricted.remove(0);
			} while (restricted.size() > 0 && restricted.get(0) <= l);

			ConvertionException.reportUnless(restricted.size() > 0, identifier() + " can't be lower than " + l);

			lowerBound = restricted.get(0);

			if (restricted.size() == 1)
				for (int i : restricted)
					setAsConstant(i);
		} else {
			if (except != null)
				for (int i = lowerBound; i <= l; i++)
					except.remove(i);

			// The new lower end steps up past excluded values, e.g. 0..9 with except {4, 5} above
			// 3 ends at 6, and the emptied except becomes null.
			lowerBound = l + 1;

			while (except != null && except.contains(lowerBound) && lowerBound <= upperBound) {
				except.remove(lowerBound);
				lowerBound++;
			}

			ConvertionException.reportUnless(lowerBound <= upperBound,
					"there is an impossible restriction on " + identifier());

			if (except != null && except.isEmpty())
				except = null;
		}

		if (lowerBound == upperBound)
			setAsConstant(lowerBound);
	}

	void mustBeBelow(int u) throws ConvertionException {
		if (isConstant()) {
			ConvertionException.reportUnless(u > asConstant().integerValue(),
					"there is an impossible restriction on " + identifier());
			return;
		}

		if (u > upperBound)
			return;

		if (restricted != null) {
			do {
				restricted.remove(restricted.size() - 1);
			} while (restricted.size() > 0 && restricted.get(restricted.size() - 1) >= u);

			ConvertionException.reportUnless(restricted.size() > 0, identifier() + " can't be higher than " + u);

			upperBound = restricted.get(restricted.size() - 1);

			if (restricted.size() == 1)
				for (int i : restricted)
					setAsConstant(i);
		} else {
			// Mirror of mustBeAbove: excluded values at or above u are dropped, the top becomes u
			// - 1 and then steps down past excluded values.
			if (except != null)
				for (int i = upperBound; i >= u; i--)
					except.remove(i);

			upperBound = u - 1;

			while (except != null && except.contains(upperBound) && lowerBound <= upperBound) {
				except.remove(upperBound);
				upperBound--;
			}

			ConvertionException.reportUnless(lowerBound <= upperBound,
					"there is an impossible restriction on " + identifier());

			if (except != null && except.isEmpty())
				except = null;
		}

		if (lowerBound == upperBound)
			setAsConstant(lowerBound);
	}

	void mustBeBetween(int l, int u) throws ConvertionException {
		// Inclusive bounds: mustBeBetween(2, 5) keeps 2..5 by requiring above 1 and below 6.
		mustBeAbove(l - 1);
		mustBeBelow(u + 1);
	}

	@Override
	void mustBeIn(SetConstant mandatorySet) throws ConvertionException {
		List<Integer> mandatory = new ArrayList<Integer>();

		for (Constant c : mandatorySet.elements())
			mandatory.add(c.integerValue());

		if (isConstant()) {
			ConvertionException.reportUnless(mandatory.contains(asIntegerConstant()),
					"an impossible restriction on " + identifier());
			return;
		}

		// Drops candidates that are outside the bounds, excluded or not yet allowed, so every
		// survivor is still possible.
		mandatory.removeIf(i -> i < lowerBound || i > upperBound);
		if (except != null)
			mandatory.removeAll(except);

		if (restricted != null)
			mandatory.retainAll(restricted);

		ConvertionException.reportUnless(mandatory.size() > 0, "an impossible restriction on " + identifier());

		if (mandatory.size() == 1) {
			setAsConstant(mandatory.get(0));
			return;
		}

		Collections.sort(mandatory);

		lowerBound = mandatory.get(0);
		upperBound = mandatory.get(mandatory.size() - 1);

		// Survivors already avoid each excluded value, so except goes; a gap-free run such as 2,
		// 3, 4 (4 - 2 == 3 - 1) is kept as bounds alone, while 1, 3 stays in restricted.
		except = null;

		if (upperBound - lowerBound == mandatory.size() - 1)
			restricted = null;
		else
			restricted = mandatory;
	}

	void setLimits() {
		lowerBound = ((NumericInterface) type()).lowestInteger();
		upperBound = ((NumericInterface) type()).highestInteger();
	}

	void setAsConstant(int i) {
		setAsConstant(NumericConstant.of((NumericInterface) type(), i));
	}

	@Override
	Predicate restrictions() {
		if (isConstant())
			return null;

		NumericInterface gType = (NumericInterface) type();

		// Bounds narrowed by restrictions replace the type with a matching subrange.
		if (upperBound != gType.upperBound().integerValue() || lowerBound != gType.lowerBound().integerValue())
			setType(LimitOnSimpleType.newOneFromSubrange(lowerBound, upperBound));

		if (except == null && restricted == null)
			return null;

		assert except == null || restricted == null;

		Predicate p = null;

		// Excluded values become a conjunction of inequalities, allowed values a disjunction of
		// equalities.
		if (except != null)
			for (int x : except)
				p = Predicate.both(p, Predicate.areNotEqual(this, NumericConstant.of(x)));

		if (restricted != null)
			for (int r : restricted)
				p = Predicate.either(p, ComparisonPredicate.equals(this, NumericConstant.of(r)));

		return p;
	}
}
