package ralrelor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

class TupleExpression extends Expression {
	/*
	 * ZLanguage already parsed and syntax checked, so do not need to do too much in terms of checking syntax
	 *    just re-analyse as have to add mapsto for pair
	 */
	static final EnumSet<Token> HIGHER_PRECEDENCE = EnumSet.of(Token.PLUS, Token.MINUS, Token.DIV, Token.MOD,Token.INDEX_POINT);
	private Expression[] elements;

	static TupleExpression of(Expression left) throws ZException {
		Parser.accept(Token.MAPS_TO);
		//might be (a, b, c, etc)
		return new TupleExpression(left, Expression.parseOnly(HIGHER_PRECEDENCE));
	}

	/**
	 * The caller has already parsed the first element. The loop always reads at least one more, so
	 * the result has two or more elements and the constructor can pick a pair or tuple type.
	 */
	static TupleExpression parseAfter(Expression first) throws ZException {
		// Since comma separated list, define simpler expression
		// to try and make things easier
		List<Expression> elements = new ArrayList<>();
		elements.add(first);
		do {
			elements.add(Expression.parse());
			Parser.nextTokenMustBeOneOf(Token.COMMA, Token.CLOSING_ROUND_BRACKET);
		} while (Parser.acceptedTokenWas(Token.COMMA));
		Parser.accept(Token.CLOSING_ROUND_BRACKET);
		return new TupleExpression(elements);
	}

	Expression element(int i) {
		return elements[i];
	}

	int noOfElements() {
		return elements.length;
	}

	boolean startsWithAConstant() {
		return (element(0) instanceof ConstantExpression);
	}

	boolean isAPairStarting(TransientVariable t) {
		if (elements.length != 2) {
			// not a pair
			return false;
		}
		if (!(element(0) instanceof VariableExpression)) {
			// not a variable
			return false;
		}
		// This is an identity check, so a different variable with the same name does not match.
		return ((VariableExpression) element(0)).getVariable() == t;
	}

	void coerceTypeIfNecessary(Type t) {
		// In execution 40, there is a domain OperationType^(OpType)
		// here the tuple contains the variable set name
		// but there is no indication from the expression that the type of that
		// variable is a power set of a particular type
		// Expressions like this should only appear in declarations of types
		// and not very frequently, so as a heuristic assume that the type t
		// should be used

		assert t instanceof TupleType;
		// Only empty elements take their type from t. The tuple's own type is rebuilt from the
		// element types only when one of them changed.
		boolean typeChanged = false;
		for (int i = 0; i < elements.length; i++) {
			//might be that an element needs to be coerced to be used in sets
			if (elements[i] instanceof EmptyExpression) {
				((EmptyExpression) elements[i]).coerceType(((TupleType) t).element(i));
				typeChanged = true;
			}
		}
		if (typeChanged) {
			Type[] types = new Type[elements.length];
			for (int i = 0; i < elements.length; i++) {
				types[i] = elements[i].type();
			}
			// Two elements must become a PairType, because TupleType.newOneOf asserts more than
			// two.
			if (elements.length > 2) {
				this.assignType(TupleType.newOneOf(types));
			} else {
				this.assignType(PairType.newOneOf(types[0], types[1]));
			}
		}
	}

	private TupleExpression(List<Expression> l) {
		super();
		List<Type> types = new ArrayList<>();
		for (Expression e : l) {
			types.add(e.type());
		}
		elements = l.toArray(new Expression[l.size()]);
		// For the same reason, two elements give a PairType and three or more give a TupleType.
		if (l.size() > 2) {
			assignType(TupleType.newOneOf(types));
		} else {
			assignType(PairType.newOneOf(types.get(0), types.get(1)));
		}
	}

	private TupleExpression(Expression one, Expression two) {
		super();
		// assume only two as single member parsed out separately
		elements = new Expression[2];
		elements[0] = one;
		elements[1] = two;
		assignType(PairType.newOneOf(one.type(), two.type()));
	}

	private TupleExpression(Expression[] e, Type t) {
		super();
		elements = e;
		assignType(t);
	}

	@Override
	Expression simplified() throws ConvertionException {
		boolean isConstant = true;
		for (int i = 0; i < elements.length; i++) {
			// Elements are replaced in place, so this expression is simplified even when the whole
			// is not constant.
			elements[i] = element(i).simplified();
			if (!(elements[i] instanceof ConstantExpression)) {
				isConstant = false;
			}
		}
		if (!isConstant) {
			return this;
		}
		// All elements are constants, so replace
		return ConstantExpression.of(TupleConstant.from(this));
	}

	@Override
	TupleExpression copied() {
		Expression[] temp = new Expression[elements.length];
		for (int i = 0; i < elements.length; i++) {
			temp[i] = element(i).copied();
		}
		// Elements are deep copied but the type object is shared with the original.
		return new TupleExpression(temp, type());
	}

	@Override
	Expression replaceVariable(Variable oldOne, Expression newOne) {
		for (int i = 0; i < elements.length; i++) {
			elements[i] = element(i).replaceVariable(oldOne, newOne);
		}
		return this;
	}

	@Override
	void createEssentialDeclarations(SAL sal) throws ConvertionException {
		for (Expression e: elements) {
			e.createEssentialDeclarations(sal);
			if (e instanceof FreeExpression) {
				// A free element is output through a let clause, so its type must be declared.
				e.type().willBeUsedIn(sal);
			}
			}
		convertTypeToSAL();
	}

	@Override
	void outputInSAL() throws SALException {
		// a tuple has been created, so used in a previous Set Comprehension or
		// function definition or a function body
		for (Expression e : elements) {
			if (e instanceof FreeExpression) {
				Generator.outputStartOfLetClauseInSAL(e);

			}
		}
		int letCounter = 0;
		for (Expression e : elements) {
			// The opening bracket goes before the first element and a comma before each later one.
			Generator.outputSAL(e == elements[0] ? Token.OPENING_ROUND_BRACKET : Token.COMMA);
			if (e instanceof FreeExpression) {
				Generator.outputLetVariableInSAL(letCounter);
				letCounter++;
			} else {
				e.outputInSAL();
			}
		}
		Generator.outputSAL(Token.CLOSING_ROUND_BRACKET);
		Generator.outputEndOfLetClausesInSAL();
	}
}
