/*
 * Models a simple type restricted to some of its values, either a numeric range or a finite set,
 * and writes it out in SAL. Parsing builds a LimitOnSimpleType around one of several Values forms:
 * ranges or lists that are already constants, or a set expression, element list or subrange whose
 * members are still expressions. convertToSAL turns those expression forms into constants and then
 * looks the resulting value set up in the shared usedAlready map, so that types with equal values
 * share one canonical instance. A bottomed version holds no values of its own; its queries and
 * output go through pure(), and numeric constant values get a bottom constant one above their
 * largest member.
 */
package ralrelor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the underlying type in restrictionOnType and the allowed members in restrictedToValues;
 * the bottomed version is built with null values, so every member that reads values when bottomed
 * first switches to pure().
 */
class LimitOnSimpleType extends Type implements NumericInterface {

    // All values without the bottomed value
    private static Map<Set<Object>, LimitOnSimpleType> usedAlready = new HashMap<>();

    /**
     * Empties the canonical lookup so that value sets registered by earlier conversions are not
     * matched again.
     */
    static void reset() {
        usedAlready.clear();
    }

    /**
     * Only underlying types are compared, never the values, so 1..3 and 7..9 over the same number
     * type count as compatible.
     */
    boolean isCompatibleWith(Type t) {
        if (t instanceof LimitOnSimpleType) {
            return restrictionOnType.isCompatibleWith(((LimitOnSimpleType) t).underlyingType());
        }
        return restrictionOnType.isCompatibleWith(t);
    }

    boolean isNumeric() {
        return restrictionOnType.isNumeric();
    }

    /**
     * The argument is ignored; the answer is always the underlying type.
     */
    Type mostGeneralOfThisOr(Type t) { // not quite most general
        return restrictionOnType;
    }

    /**
     * Wraps the constant as an expression so it takes the same three-way choice as parsed input.
     */
    static LimitOnSimpleType parseAfter(Constant c) throws ZException {
        return parseAfter(ConstantExpression.of(c));
    }

    /**
     * The cases are tried in order: an already built subrange, then a numeric expression followed
     * by UPTO (the upper end is parsed here), and otherwise the expression must be a set.
     */
    static LimitOnSimpleType parseAfter(Expression e) throws ZException {
        if (e instanceof SubrangeExpression) {
            return newOneFromSubrange(e);
        }
        if (e.type().isNumeric() && Parser.acceptedTokenWas(Token.UPTO)) {
            return newOneFromSubrange(e, Expression.parse());
        }
        return newOneFromSetExpression(e);
    }

    /**
     * Parses a brace list; the first element fixes the element type that every later element must
     * be compatible with.
     */
    static LimitOnSimpleType parseExplicit() throws ZException {
        Parser.accept(Token.OPENSET);
        Expression first = Expression.parse();
        // Sets and booleans are refused as list members.
        Parser.reportAnErrorIf(
                first.type().isSet() || first.type() instanceof BooleanType,
                Limitation.LITERAL_SETS);
        List<Expression> elements = new ArrayList<>();
        List<Constant> constants = new ArrayList<>();
        elements.add(first);
        // Constant elements are also kept in a second list so that duplicates can be caught and,
        // if every element is constant, the list can become plain constants.
        if (first instanceof ConstantExpression) {
            constants.add(Constant.from(first));
        }
        // Only a comma or the closing brace may follow an element, so a missing separator is
        // reported here rather than inside the loop.
        Parser.nextTokenMustBeOneOf(Token.COMMA, Token.CLOSESET);
        while (Parser.acceptedTokenWas(Token.COMMA)) {
            Expression e = Expression.parse();
            e.type().mustBeCompatibleWith(first.type());
            elements.add(e);
            if (e instanceof ConstantExpression) {
                Constant c = Constant.from(e);
                // Only constants are compared with each other here; repeats among non-constant
                // elements surface later, in ValuesAsExpressions.convertedToSal.
                for (Constant x : constants) {
                    Parser.reportAnErrorIf(x.isEqualTo(c), "The set already contains " + c);
                }
                constants.add(Constant.from(e));
            }
            Parser.nextTokenMustBeOneOf(Token.COMMA, Token.CLOSESET);
        }
        Parser.accept(Token.CLOSESET);
        // Equal sizes mean that every element was constant.
        if (elements.size() == constants.size()) {
            return newOneFromConstants(constants);
        } else {
            return newOneFromExpressions(elements);
        }
    }

    static LimitOnSimpleType parseExpression() throws ZException {
        return parseAfter(Expression.parse());
    }

    /**
     * Returns at once if a canonical has already been set. Otherwise it converts the underlying
     * type and the values (expression forms must resolve to constants), fixes the bottom constant
     * for the pure version, and then registers or reuses a canonical by value set.
     */
    void convertToSAL() throws ConvertionException {
        if (hasCannonical()) {
            return;
        }
        restrictionOnType = restrictionOnType.convertedToSAL();
        restrictedToValues = restrictedToValues.convertedToSal(identifier());
        if (isPure()) {
            // In this case (when the Pure version is being converted) we now know the bottom value so we define the bottom constant here.
            if (hasBottomedVersion() && restrictedToValues.isNumeric) {
                // The bottom value is placed one above the largest allowed value, so it can never
                // clash with a real member; for values 3..7 the bottom constant is 8. Other values
                // keep the bottom of the type they restrict.
                setBottomConstant(NumericConstant.of(this, ((ConstantValues) restrictedToValues).max + 1));
            }
        }
        if (usedAlready != null) {
            // Only one entry, whichever the HashMap yields first, is examined; if it has no
            // canonical, the whole map is emptied before the lookup below.
            for (LimitOnSimpleType t : usedAlready.values()) {
                if (!t.hasCannonical()) {
                    usedAlready.clear();
                }
                break; // stop at the first one
            }
        } else {
            usedAlready = new HashMap<>();
        }
        // Keys come from the converted values, so 1..3 and {3,1,2} both become bounds 1..3 with
        // key {1,2,3}, and the second type gets the first as its canonical.
        Set<Object> key = restrictedToValues.asKey();
        if (usedAlready.containsKey(key)) {
            setCannonical(usedAlready.get(key));
        } else {
            usedAlready.put(key, this);
            // The first registration becomes the canonical, using the values' representative
            // constant.
            makeCannonical(restrictedToValues.getConstant());
        }

    }

    // Assuming that t is a partial bottomed type defined by Z
    boolean isWithin(Type t) throws ConvertionException {
        // Being the underlying type itself covers every value, so no set comparison is needed.
        if (t.isSameAs(restrictionOnType)) {
            return true;
        }
        assert t instanceof LimitOnSimpleType;
        // asKey builds a fresh set for constant values, so removing from it leaves the stored
        // values untouched; 1..5 against 0..9 leaves nothing and gives true. A bottomed t goes
        // by its pure version's values.
        Set<Object> difference = restrictedToValues.asKey();
        difference.removeAll(((LimitOnSimpleType) t.pure()).values().asKey());
        return difference.isEmpty();
    }

    /**
     * Merges two limits over the same underlying type into one replacement type. It returns null
     * when the underlying types differ or when either side cannot be reduced to constants.
     * resolvesToConstants also stores the simplified expressions.
     */
    static LimitOnSimpleType combinationOf(SyntacticElement first, SyntacticElement second) throws RefineException, ConvertionException {
        // Only called for pure types.
        LimitOnSimpleType as = (LimitOnSimpleType) first;
        LimitOnSimpleType cs = (LimitOnSimpleType) second;
        if (!as.underlyingType().isSameAs(cs.underlyingType())) {
            return null;
        }
        if (!as.values().resolvesToConstants()) {
            return null;
        }
        if (!cs.values().resolvesToConstants()) {
            return null;
        }
        // So all values can be expressed as a list of constants
        Values values;
        // A list on either side makes the result a merged list; two ranges go through the bounds
        // merge.
        if ((as.values() instanceof ValuesAsConstants) || (cs.values() instanceof ValuesAsConstants)) {
            values = ValuesAsConstants.combinationOf(as.values(), cs.values());
        } else {
            values = ValuesAsBounds.combinationOf(as.values(), cs.values());
        }
        LimitOnSimpleType both = new LimitOnSimpleType(as.underlyingType(), values);
        both.isReplacementFor(as, cs);
        return both;
    }

    /**
     * A bottomed type takes its pure version's values but passes itself as the type, so the bottom
     * value appears in the output.
     */
    void outputDefinitionAsSAL() throws SALException {
        if (setComprehensionForPureWasOutput()) {
            return;
        }
        if (isBottomed()) {
            ((LimitOnSimpleType) pure()).values().outputAsSAL(this);
        } else {
            restrictedToValues.outputAsSAL(this);
        }
    }

    /**
     * The element type comes from the first constant, so the list must not be empty.
     */
    static LimitOnSimpleType newOneFromConstants(List<Constant> l) {
        return new LimitOnSimpleType(l.get(0).type(), new ValuesAsConstants(l));
    }

    static LimitOnSimpleType newOneFromSetExpression(Expression e) throws ZException {
        e.mustBeASetExpression();
        // The member type of the set becomes the underlying type.
        return new LimitOnSimpleType(((SetInterface) e).memberType(), new ValuesAsExpression(e));
    }

    static LimitOnSimpleType newOneFromSubrange(Expression e) throws ZException {
        SubrangeExpression s = (SubrangeExpression) e;
        return newOneFromSubrange(s.getLhs(), s.getRhs());
    }

    /**
     * The underlying type is taken from the left end only.
     */
    static LimitOnSimpleType newOneFromSubrange(Expression l, Expression r) throws ZException {
        l.mustBeANumericExpression();
        r.mustBeANumericExpression();
        return new LimitOnSimpleType(l.type(), new ValuesAsSubrange(l, r));
    }

    static LimitOnSimpleType newOneFromSubrange(NumericConstant l, NumericConstant r) {
        return new LimitOnSimpleType(l.type(), new ValuesAsBounds(l, r));
    }

    static LimitOnSimpleType newOneFromSubrange(int l, int r) {
        // The type is chosen for the smaller end, so (5, -2) takes the type of -2; ValuesAsBounds
        // orders the ends itself.
        return new LimitOnSimpleType(NumberType.typeOfConstant(Math.min(l, r)), new ValuesAsBounds(l, r));
    }

    /**
     * Every element is given the new type, so each expression refers back to the limit it belongs
     * to.
     */
    static LimitOnSimpleType newOneFromExpressions(List<Expression> l) {
        LimitOnSimpleType result = new LimitOnSimpleType(l.get(0).type(), new ValuesAsExpressions(l));
        for (Expression e : l) {
            e.assignType(result);
        }
        return result;
    }

    LimitOnSimpleType(Type restriction, Values values) {
        restrictionOnType = restriction;
        restrictedToValues = values;
    }

    /**
     * The common shape of the value forms. asKey gives the set used for canonical lookup,
     * getConstant gives one representative member, number gives a count of members, and isNumeric
     * is set by each constructor.
     */
    private static abstract class Values {
        abstract Values convertedToSal(String name) throws ConvertionException;

        abstract Set<Object> asKey();

        abstract Constant getConstant();

        abstract int number();

        abstract void outputAsSAL(LimitOnSimpleType type) throws SALException;

        abstract boolean resolvesToConstants() throws ConvertionException;
        boolean isNumeric;

    }

    /**
     * min and max are the inclusive ends of a range or the extremes of a numeric list; for a
     * non-numeric list they are left at zero.
     */
    private static abstract class ConstantValues extends Values {
        int min, max;

        int min() {
            return min;
        }

        int max() {
            return max;
        }

        boolean resolvesToConstants() throws ConvertionException {
            return true;
        }

    }

    /**
     * Expression-based forms cannot give a key, a constant or SAL output; they must first be
     * turned into a constant form by convertedToSal, and the asserts mark any earlier call.
     */
    private static abstract class VariableValues extends Values {

        Set<Object> asKey() {
            assert false;
            return null;
        }

        Constant getConstant() {
            assert false;
            return null;
        }

        void outputAsSAL(LimitOnSimpleType type) throws SALException {
            assert false;
        }
    }

    /**
     * An inclusive integer range; the constructor orders its arguments, so (7, 3) gives 3..7.
     */
    private static class ValuesAsBounds extends ConstantValues {
        ValuesAsBounds(int a, int b) {
            isNumeric = true;
            min = Math.min(a, b);
            max = Math.max(a, b);
        }

        ValuesAsBounds(NumericConstant lower, NumericConstant upper) {
            this(lower.integerValue(), upper.integerValue());
        }

        static ConstantValues combinationOf(Values first, Values second) {
            ValuesAsBounds one = (ValuesAsBounds) first;
            ValuesAsBounds other = (ValuesAsBounds) second;
            // Overlap holds when the smaller maximum reaches the larger minimum: 1..4 and 3..8
            // give 4 >= 3 and merge to 1..8.
            if (Math.min(one.max(), other.max()) >= Math.max(one.min(), other.min())) {
                // They overlap
                return new ValuesAsBounds(Math.min(one.min(), other.min()), Math.max(one.max(), other.max()));
            }
            // Disjoint ranges are listed one value at a time: 1..2 and 5..6 give [1,2,5,6].
            // Touching ranges such as 1..3 and 4..6 fail the test above and also land here.
            List<Constant> mixed = new ArrayList<>();
            for (int i = one.min(); i <= one.max(); i++) {
                mixed.add(NumericConstant.of(i));
            }
            for (int i = other.min(); i <= other.max(); i++) {
                mixed.add(NumericConstant.of(i));
            }
            return new ValuesAsConstants(mixed);
        }

        Values convertedToSal(String name) throws ConvertionException {
            return this;
        }

        /**
         * The key holds boxed Integers, one per member, so it only equals another key built the
         * same way.
         */
        Set<Object> asKey() {
            Set<Object> s = new HashSet<>();
            for (int i = min; i <= max; i++) {
                s.add(i);
            }
            return s;
        }

        Constant getConstant() {
            return NumericConstant.of(min);
        }

        int number() {
            // Both ends count, so 3..7 gives 5.
            return max - min + 1;
        }

        void outputAsSAL(LimitOnSimpleType type) throws SALException {
            // Written as [min..max]; a bottomed type runs on to its bottom value.
            Generator.outputSAL(Token.OPENING_SQUARE_BRACKET, min, Token.ELIPSE);
            if (type.isBottomed()) {
                Generator.outputSAL(type.bottomConstant());
            } else {
                Generator.outputSAL(max);
            }
            Generator.outputSAL(Token.CLOSING_SQUARE_BRACKET);
        }

        public String toString() {
            // Builds the identifier from min, "to" and max.
            return artificialIdentifierMadeFrom(artificialIdentifierMadeFrom(String.valueOf(min), "to"), max);
        }
    }

    /**
     * An explicit list of constants, kept in the order given.
     */
    private static class ValuesAsConstants extends ConstantValues {
        private List<Constant> constants = null;

        /**
         * Callers get a read-only view, so they cannot change the stored list.
         */
        List<Constant> constants() {
            if (constants == null) {
                return null;
            }
            return Collections.unmodifiableList(constants);
        }

        /**
         * For a numeric list, min starts at the largest allowed number and max at its negation, so
         * the first value moves both: [4,9,2] ends with min 2 and max 9.
         */
        ValuesAsConstants(List<Constant> l) {
            isNumeric = l.get(0).getType().isNumeric();
            if (isNumeric) {
                min = NumericConstant.getMaximum();
                max = -min;
                for (Constant c : l) {
                    int i = ((NumericConstant) c).integerValue();
                    if (i > max) {
                        max = i;
                    }
                    if (i < min) {
                        min = i;
                    }
                }
            }
            constants = new ArrayList<>(l);
        }

        /**
         * Any reordering of the same constants gives an equal key.
         */
        Set<Object> asKey() {
            return new HashSet<>(constants);
        }

        /**
         * A non-numeric merge just concatenates both lists. A numeric merge expands any range and
         * keeps only the first constant seen for each integer.
         */
        static ConstantValues combinationOf(Values first, Values second) {
            ConstantValues one = (ConstantValues) first;
            ConstantValues other = (ConstantValues) second;
            if (!one.isNumeric) {
                List<Constant> mixed = new ArrayList<>(((ValuesAsConstants) one).constants());
                mixed.addAll(((ValuesAsConstants) other).constants());
                return new ValuesAsConstants(mixed);

            }
            List<Constant> mixed = new ArrayList<>();
            Set<Integer> asInts = new HashSet<>();

            if (one instanceof ValuesAsConstants) {
                for (Constant c : ((ValuesAsConstants) one).constants()) {
                    int i = ((NumericConstant) c).integerValue();
                    if (!asInts.contains(i)) {
                        asInts.add(i);
                        mixed.add(c);
                    }
                }
            } else {
                for (int i = one.min(); i <= one.max(); i++) {
                    asInts.add(i);
                    mixed.add(NumericConstant.of(i));
                }
            }
            if (other instanceof ValuesAsConstants) {
                for (Constant c : ((ValuesAsConstants) other).constants()) {
                    int i = ((NumericConstant) c).integerValue();
                    if (!asInts.contains(i)) {
                        asInts.add(i);
                        mixed.add(c);
                    }
                }
            } else {
                for (int i = other.min(); i <= other.max(); i++) {
                    if (!asInts.contains(i)) {
                        asInts.add(i);
                        mixed.add(NumericConstant.of(i));
                    }
                }
            }
            // If the distinct count equals the combined span, there are no gaps: {1,2} with 3..5
            // gives 5 values over 1..5 and becomes a range, while {1,3} with {5} gives 3 values
            // over a span of 5 and stays a list.
            if (asInts.size() == Math.max(one.max(), other.max()) - Math.min(one.min(), other.min()) + 1) {
                // a contiguous set!
                return new ValuesAsBounds(Math.min(one.min(), other.min()), Math.max(one.max(), other.max()));
            }
            return new ValuesAsConstants(mixed);
        }

        Values convertedToSal(String name) throws ConvertionException {
            // A numeric list with as many members as its span, such as [3,1,2] with min 1 and max
            // 3, becomes the range 1..3; this relies on the list holding no repeats.
            if (isNumeric && (constants.size() == max - min + 1)) {
                return new ValuesAsBounds(min, max);
            }
            return this;
        }

        Constant getConstant() {
            return constants.get(0);
        }

        int number() {
            return constants.size();
        }

        /**
         * Writes a set comprehension { x : T | predicate } over the underlying type.
         */
        void outputAsSAL(LimitOnSimpleType type) throws SALException {
            String X = "x";

            Generator.outputSAL(Token.OPENING_CURLY_BRACKET, X, Token.COLON, type.underlyingType(), Token.BAR);
            boolean first = true;
            // When the list holds more members than the type's value count, the complement is
            // written instead of the members.
            if (constants.size() > type.numberOfPossibleValues()) {
                if (isNumeric) {
                    // This list spans a range of values (we ensure that during reading in Z)
                    // We write a list of those NOT in the set now:
                    Set<Integer> restrictedToIntegers = new HashSet<>();
                    // Widens min and max over the list and gathers its integers, so the gaps
                    // inside the span can be found.
                    for (Constant c : constants) {
                        int i = c.integerValue();
                        if (i < min) {
                            min = i;
                        } else if (i > max) {
                            max = i;
                        }
                        restrictedToIntegers.add(i);
                    }// Now this list consists of all the values in the range EXCEPT restrictedToIntegers
                    // A lower or upper limit is only written when it is tighter than the
                    // underlying type's own end.
                    if (min > ((NumericInterface) type.underlyingType()).lowestInteger()) {
                        first = false;
                        Generator.outputSAL(X, Token.GE, min);
                    }
                    if (max < ((NumericInterface) type.underlyingType()).highestInteger()) {
                        if (first) {
                            first = false;
                        } else {
                            Generator.outputSAL(Token.OR);
                        }
                        Generator.outputSAL(X, Token.LE, max);
                    }
                    // Each integer strictly between min and max that is missing from the list is
                    // written as x /= i.
                    for (Integer i = min + 1; i < max; i++) {
                        if (!restrictedToIntegers.contains(i)) {
                            if (first) {
                                first = false;
                            } else {
                                Generator.outputSAL(Token.OR);
                            }
                            Generator.outputSAL(X, Token.NEQ, i);
                        }
                    }


                } else {
                    // For a non-numeric type, every underlying value absent from the list is
                    // excluded, and the exclusions are joined with AND.
                    for (Constant j : type.underlyingType().everyValue()) {
                        if (!constants.contains(j)) {
                            if (first) {
                                first = false;
                            } else {
                                Generator.outputSAL(Token.AND);
                            }
                            Generator.outputSAL(X, Token.NEQ, j);
                        }
                    }
                }
            } else {
                // Otherwise the listed values, and a bottomed type's bottom, are written as x = c
                // joined with OR.
                for (Constant c : constants) {
                    if (first) {
                        first = false;
                    } else {
                        Generator.outputSAL(Token.OR);
                    }
                    Generator.outputSAL(X, Token.EQUALS, c);
                }
                // A bottomed type's bottom value is appended after the listed members.
                if (type.isBottomed()) {
                    Generator.outputSAL(Token.OR, X, Token.EQUALS, type.bottomConstant());
                }
            }
            Generator.outputSAL(Token.CLOSING_CURLY_BRACKET);
        }

        /**
         * Folds each constant's text into the identifier in list order.
         */
        public String toString() {
            String result = "";
            for (Constant c : constants) {
                result = artificialIdentifierMadeFrom(result, c.toString());
            }
            return result;
        }
    }

    /**
     * A set-valued expression whose members are known only once it simplifies to a constant set.
     */
    private static class ValuesAsExpression extends VariableValues {
        Expression setExpression = null;

        ValuesAsExpression(Expression e) {
            // Only values in setExpression, no other constant
            isNumeric = ((SetInterface) e).memberType().isNumeric();
            setExpression = e;
        }

        /**
         * Non-numeric members are kept as they are. Numeric members are reduced to one constant
         * per integer and become a range when they fill their span: {4,2,3,3} gives 2..4, while
         * {1,5} stays a list.
         */
        Values convertedToSal(String name) throws ConvertionException {
            if ((!resolvesToConstants())) {
                ConvertionException.report(name + " does not resolve to a constant");
            }
            SetConstant c = (SetConstant) Constant.from(setExpression);
            if (!c.memberType().isNumeric()) {
                return new ValuesAsConstants(c.elements());
            }
            Set<Integer> integers = new HashSet<>();
            List<Constant> asConstants = new ArrayList<>();
            int smallest = NumericConstant.getMaximum();
            int biggest = -smallest;
            for (Constant x : c.elements()) {
                int i = x.integerValue();
                if (!integers.contains(i)) {
                    integers.add(i);
                    asConstants.add(x);
                    if (i < smallest) {
                        smallest = i;
                    }
                    if (i > biggest) {
                        biggest = i;
                    }
                }
            }
            if (biggest - smallest + 1 == asConstants.size()) {
                return new ValuesAsBounds(smallest, biggest);
            }
            return new ValuesAsConstants(asConstants);
        }

        int number() {
            // Before conversion, the count comes from the set expression's type.
            return setExpression.type().numberOfPossibleValues();
        }

        boolean resolvesToConstants() throws ConvertionException {
            // The simplified expression replaces the stored one, so the later Constant.from works
            // on it.
            setExpression = setExpression.simplified();
            return setExpression instanceof ConstantExpression;
        }

    }

    /**
     * An explicit brace list in which at least one element is not a constant.
     */
    private static class ValuesAsExpressions extends VariableValues {
        List<Expression> expressions;

        ValuesAsExpressions(List<Expression> l) {
            isNumeric = l.get(0).type().isNumeric();
            expressions = new ArrayList<>(l);
        }

        /**
         * Repeats are reported by value here, since parsing only compared the elements that were
         * constant. The result then goes through ValuesAsConstants.convertedToSal, so a gap-free
         * numeric list becomes a range.
         */
        Values convertedToSal(String name) throws ConvertionException {
            if ((!resolvesToConstants())) {
                ConvertionException.report(name + " cannot resolved to a set of constants");
            }
            List<Constant> values = new ArrayList<>();
            for (Expression e : expressions) {
                Constant c = Constant.from(e);
                if (values.contains(c)) {
                    ConvertionException.report(name + " resolves to a list which contains " + c + " more than once");
                }
                values.add(c);
            }
            return new ValuesAsConstants(values).convertedToSal(name);
        }

        int number() {
            return expressions.size();
        }

        /**
         * Every element is simplified even after one fails to become constant, and the stored list
         * is replaced with the simplified elements.
         */
        boolean resolvesToConstants() throws ConvertionException {
            List<Expression> simplified = new ArrayList<>();
            boolean result = true;
            for (Expression e : expressions) {
                Expression s = e.simplified();
                result &= (s instanceof ConstantExpression);
                simplified.add(s);
            }
            expressions.clear();
            expressions.addAll(simplified);
            return result;
        }

    }

    /**
     * A range whose ends are expressions, as in 1..#s.
     */
    private static class ValuesAsSubrange extends VariableValues {
        private Expression one;
        private Expression other;

        ValuesAsSubrange(Expression x, Expression y) {
            isNumeric = true;
            one = x;
            other = y;
        }

        /**
         * The ends are ordered, so 9..2 becomes 2..9; equal ends are reported as a single value.
         */
        Values convertedToSal(String name) throws ConvertionException {
            if ((!resolvesToConstants())) {
                ConvertionException.report(name + " cannot resolved to a set of constants");
            }
            int a = NumericConstant.from(one).integerValue();
            int b = NumericConstant.from(other).integerValue();
            if (a == b) {
                ConvertionException.report(name + " resolves to a single value");
            }
            return new ValuesAsBounds(Math.min(a, b), Math.max(a, b));
        }

        int number() {
            if ((one instanceof ConstantExpression) && (other instanceof ConstantExpression)) {
                // With both ends constant, both are counted: 2..9 gives 8.
                return Math.abs(NumericConstant.from(one).integerValue() - NumericConstant.from(other).integerValue()) + 1;
            }
            // Otherwise it falls back to the larger of the two ends' type counts.
            return Math.max(one.type().numberOfPossibleValues(), other.type().numberOfPossibleValues());
        }

        boolean resolvesToConstants() throws ConvertionException {
            one = one.simplified();
            other = other.simplified();
            return ((one instanceof ConstantExpression) && (other instanceof ConstantExpression));
        }

    }

    private Type restrictionOnType = null;

    Type underlyingType() {
        return restrictionOnType;
    }

    /**
     * This is null for a bottomed version, which reads the values through pure().
     */
    private Values restrictedToValues = null;

    Values values() {
        return restrictedToValues;
    }

    public String toString() {
        return "Limit on " + restrictionOnType;
    }

    /**
     * A range 1..5 gets "Range" joined with 1 and 5; other forms get "Set" plus their toString,
     * and a bottomed type adds "Bottomed".
     */
    void setArtificialIdentifier() {
        String result;

        if (restrictedToValues instanceof ValuesAsBounds) {
            ValuesAsBounds bounds = (ValuesAsBounds) restrictedToValues;
            result = "Range" + artificialIdentifierMadeFrom(String.valueOf(bounds.min), bounds.max);
        } else {
            result = "Set" + restrictedToValues.toString();
        }

        if (isBottomed()) {
            result = artificialIdentifierMadeFrom(result, "Bottomed");
        }
        setIdentifier(result);
    }

    void createBottomedVersion() {
        assert isPure();
        Type r = restrictionOnType.withBottom();
        // The bottomed version holds no values of its own; methods below go to the pure version
        // when bottomed. Converted numeric values already give the bottom, one above their
        // largest.
        Constant bottom = r.bottomConstant();
        if (restrictedToValues instanceof ConstantValues && restrictedToValues.isNumeric) {
            bottom = NumericConstant.of(this, ((ConstantValues) restrictedToValues).max + 1);
        }
        setBottomedVersion(new LimitOnSimpleType(r, null), bottom);
    }

    void willBeUsedIn(SAL sal) throws ConvertionException {
        if (needsNothingMoreThanMarkForUseIn(sal)) {
            return;
        }
        // A range needs nothing more from the underlying type; a list of constants is written over
        // it, and has to be declared. A bottomed version goes by its pure version's values.
        Values v = ((LimitOnSimpleType) pure()).values();
        if (!v.isNumeric || v instanceof ValuesAsConstants) {
            restrictionOnType.willBeUsedIn(sal);
        }
        // A type that has an identifier is declared even when it is a range.
        if (v instanceof ValuesAsConstants || hasIdentifier()) {
            mustBeDeclaredIn(sal);
        }
    }

    boolean easyToInstantiate() {
        // A range with an end that is not a constant, as 1..#s, has no values to list.
        return restrictedToValues instanceof ConstantValues;
    }

    /**
     * Adds every member to the value list; a range is expanded, so 2..4 adds 2, 3 and 4.
     */
    void instantiateConstantValues() {
        if (restrictedToValues instanceof ValuesAsConstants) {
            addToValueList(((ValuesAsConstants) restrictedToValues).constants());
        } else { // It is ValuesAsBounds
            assert restrictedToValues instanceof ValuesAsBounds;
            ValuesAsBounds values = (ValuesAsBounds) restrictedToValues;
            for (int i = values.min(); i <= values.max(); i++) {
                addToValueList(NumericConstant.of(i));
            }
        }
    }

    /**
     * Needs values of its own, so the assert stops it on a bottomed version.
     */
    void instantiateValues() {
        assert restrictedToValues != null : this;
        instantiateConstantValues();
    }

    int numberOfPossibleValues() {
        // The count is the pure version's members plus the bottom count, so a bottomed 3..7 gives
        // 5 plus bottomCount().
        return ((LimitOnSimpleType) pure()).values().number() + bottomCount();
    }

    /**
     * Returns the underlying numeric type; a bottomed version asks its pure version.
     */
    public NumberType number() {
        if (isBottomed()) {
            assert hasPureVersion();
            return ((LimitOnSimpleType) pure()).number();
        }
        assert restrictedToValues.isNumeric;
        return ((NumericInterface) restrictionOnType).number();
    }


    /**
     * Both bounds wrap the integer ends computed below.
     */
    public NumericConstant lowerBound() {
        return NumericConstant.of(lowestInteger());
    }

    public NumericConstant upperBound() {
        return NumericConstant.of(highestInteger());
    }

    /**
     * Constant forms give their own minimum; an unresolved subrange such as 1..#s falls back to
     * the underlying type's lowest value.
     */
    public int lowestInteger() {
        if (isBottomed()) {
            assert hasPureVersion();
            return ((LimitOnSimpleType) pure()).lowestInteger();
        }
        assert restrictedToValues.isNumeric;
        if (restrictedToValues instanceof ConstantValues) {
            return ((ConstantValues) restrictedToValues).min;
        }
        return ((NumericInterface) restrictionOnType).lowestInteger();
    }

    /**
     * The same choice as lowestInteger, using max or the underlying type's highest value.
     */
    public int highestInteger() {
        if (isBottomed()) {
            assert hasPureVersion();
            return ((LimitOnSimpleType) pure()).highestInteger();
        }
        assert restrictedToValues.isNumeric;
        if (restrictedToValues instanceof ConstantValues) {
            return ((ConstantValues) restrictedToValues).max;
        }
        return ((NumericInterface) restrictionOnType).highestInteger();
    }
};
