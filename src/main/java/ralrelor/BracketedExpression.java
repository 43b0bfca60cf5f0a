package ralrelor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 0 or more expressions in brackets, use when not performing a set comprehension
 */
class BracketedExpression extends Expression 
  implements SequenceInterface, FunctionInterface, RelationInterface, SetInterface, NumericInterface, ExplicitSetExpression
{
  /**
   * Elements in the order written. Order matters for a sequence; unionOf appends without removing
   * anything, so the list is not de-duplicated.
   */
  private List<Expression> contents;
//--------------------------------------------------------------------------------------------------

  static Expression concatinationOf(Expression l, Expression r) throws ConvertionException
  {
    // Only the kind and type are asserted, but both operands are cast to BracketedExpression
    // below, so constants or variables fail there.
    assert(l.isASequence());
    assert(l.type().isCompatibleWith(r.type()));
        
    // Example: <a,b> joined with <c> gives <a,b,c>.
    List<Expression> c = new ArrayList<Expression>(((BracketedExpression)l).contents()); // make a new list by copying the old one
    c.addAll(((BracketedExpression)r).contents());
    // The limit applies to the joined length: lengths 3 and 2 need a maximum of at least 5.
    ConvertionException.reportUnless(c.size()<=SequenceType.maximumLength(),Limitation.CONCATENATION_TOO_LONG);       
    // simplified() can turn the result into a constant when every element is constant, so an
    // Expression is returned.
    return new BracketedExpression(c,Type.mostGeneralOf(l,r)).simplified();
  } // end concatinationOf
//--------------------------------------------------------------------------------------------------

  static BracketedExpression of(List<Expression> l, Type t) {return new BracketedExpression(l,t);}
//--------------------------------------------------------------------------------------------------

  static BracketedExpression overridden(BracketedExpression l, BracketedExpression r)    // l<+r
  //returns l where use has been made of r - constants only
  {
    // Each pair of l keeps its place. A pair of r with the same first element replaces it, and
    // the other pairs of r follow. Example: {(1,a),(2,b)} with {(2,c),(3,d)} gives
    // {(1,a),(2,c),(3,d)}.
    List<Expression> c = new ArrayList<Expression>();
    // This is a working copy, so a matched pair of r is removed and is not added a second time.
    Set<Expression> rs = new HashSet<Expression>(r.contents());
    for (Expression a: l.contents())
    {                    
      Constant f; //first element of a
      // An element must be a constant tuple or a TupleExpression whose element 0 converts to a
      // Constant; anything else fails the cast.
      if (a instanceof ConstantExpression) f = ((TupleConstant)Constant.from(a)).firstElement();
      else f = Constant.from(((TupleExpression)a).element(0));
        
      Expression found = null;
      for (Expression b: r.contents())
        if (b instanceof ConstantExpression)
        {
          if (((TupleConstant)Constant.from(b)).firstElement().isEqualTo(f))
          {
            found = b;
            break;
          }
        }
        else if (Constant.from(((TupleExpression)b).element(0)).isEqualTo(f))
        {
          found = b;
          break;
        }
      // A pair with no match in r is kept unchanged.
      if (found==null) c.add(a);
      else if (rs.remove(found)) c.add(found);
    }
    for (Expression b: r.contents()) if (rs.contains(b)) c.add(b);
    // The result keeps l's type.
    return new BracketedExpression(c,l.type());
  } // end overridden
//--------------------------------------------------------------------------------------------------

  static BracketedExpression unionOf(BracketedExpression l, BracketedExpression r, Type t)  // l U r
  {
    // The type comes from the caller, not from either operand.
    List<Expression> c = new ArrayList<Expression>(l.contents());
    c.addAll(r.contents()); // make a new list by copying the old one then adding the other
    return new BracketedExpression(c,t);
  } // end unionOf
//--------------------------------------------------------------------------------------------------

  private static List<Expression> listOfExpressionsFrom(Collection<Constant> cl)
  {
    List<Expression> el = new ArrayList<Expression>();
    // The order follows the collection's iteration order.
    for (Constant c: cl) el.add(ConstantExpression.of(c));
    return el;
  } // end listOfExpressionsFrom
//--------------------------------------------------------------------------------------------------

  static BracketedExpression from(Expression e)
  // e is a sequence constant expression
  {
    // Only a constant sequence is accepted; the result takes the sequence's own type.
    assert(e instanceof ConstantExpression); 
    assert(e.isASequence());
    SequenceConstant s = SequenceConstant.from(e);        
    return new BracketedExpression(listOfExpressionsFrom(s.elements()),s.type());
  } // end of from
//--------------------------------------------------------------------------------------------------

  static BracketedExpression from(SetConstant s)
  {        
    return new BracketedExpression(listOfExpressionsFrom(s.elements()),s.set());
  }
//--------------------------------------------------------------------------------------------------

  static Expression parseOne() throws ZException  
  // see from,see parseSeq,see parseSet
  // ( is current token, bracketed expression or tuple or boolean expression left op right
  {
    // This handles three forms: a tuple, a bracketed predicate or a plain bracketed expression.
    Parser.accept(Token.OPENING_ROUND_BRACKET);
    Expression soFar = Expression.parse();
        
    // On the tuple path, this method does not accept the closing bracket.
    if (Parser.acceptedTokenWas(Token.COMMA)) return TupleExpression.parseAfter(soFar); // (a,b)
            
    if (Predicate.isPartWayThrough())
    { // must be a predicate, e.g: (b AND b),(Error == nextReply),(k+1 /= k)
      Predicate p;
      if (Predicate.startingWithExpressionIsPartWayThrough())
      { //predicate will contain ==,<,> etc
        // The inner call completes the comparison from the expression already parsed. The outer
        // call continues with whatever follows it inside the brackets.
        p = Predicate.parseAfter(Predicate.parseAfter(soFar)); //e.g: (k+1 /= k),(Error == nextReply),(k<5)
      } else p = Predicate.parseAfter(SimplePredicate.from(soFar)); // e.g: (b AND b)
      // The predicate is wrapped so callers still receive an Expression.
      soFar = BooleanExpression.of(ComparisonPredicate.parseAnyAfter(p));
    } // end of bracketed predicate
    // A plain bracketed expression is returned itself, not wrapped in a BracketedExpression.
    Parser.accept(Token.CLOSING_ROUND_BRACKET);
    return soFar;
  } // end of parseOne
//--------------------------------------------------------------------------------------------------

  static Expression parseSequence() throws ZException 
  // see from,see parseOne,see parseSet
  // must return a sequence expression, e.g: <> or <Enter> or <Error,NoError>
  {
    Parser.accept(Token.LEFTSEQ);
    // <> becomes an EmptyExpression, never an empty BracketedExpression.
    if (Parser.acceptedTokenWas(Token.RIGHTSEQ)) //empty sequence:
      return EmptyExpression.of(SequenceType.emptyOne());
        
    List<Expression> contents = new ArrayList<Expression>();
    Expression next = Expression.parse();
    // The element type starts from the first element and is widened by each later one.
    Type elementType = next.type();
    contents.add(next);
    while (Parser.acceptedTokenWas(Token.COMMA))
    {
      // This is checked before each further element. With a maximum of 3, the comma after the
      // third element is reported.
      Parser.reportAnErrorUnless(contents.size()<SequenceType.maximumLength(),
        "This sequence is " + contents.size() + " long so you need to increase the maximum sequence length " +
        "(currently " + SequenceType.maximumLength() + ") in order to parse this specification");
          
      next = Expression.parse();
      next.typeMustBeCompatibleWith(elementType);
      elementType = Type.mostGeneralOf(elementType,next.type());
      contents.add(next);
    } // end while
    Parser.accept(Token.RIGHTSEQ);
    return new BracketedExpression(contents,SequenceType.newOneOf(elementType,true,false));
  } // end of parseSequence
//--------------------------------------------------------------------------------------------------

  static Expression parseSet() throws ZException 
  // see from,see parseOne,see parseSequence
  // { must return a set expression,e.g:{}, {2}  {Enter, Exit, Error} or a set comprehension
  {
    Parser.accept(Token.OPENSET);
    // {} becomes an EmptyExpression.
    if (Parser.acceptedTokenWas(Token.CLOSESET)) //empty set:
      return EmptyExpression.of(SetType.EMPTY_SET);
    
    // A leading declaration means a set comprehension, so this is tested before any expression is
    // parsed.
    if (Variable.declarationIsAboutToStart()) //starts with a variable declaration
      return SetComprehensionExpression.parseAfterOpenBracket();
        
    List<Expression> contents = new ArrayList<Expression>();
    Expression next = Expression.parse();
    Type elementType = next.type();
    contents.add(next);
    while (Parser.acceptedTokenWas(Token.COMMA))
    {
      next = Expression.parse();
      next.typeMustBeCompatibleWith(elementType);
      elementType = Type.mostGeneralOf(elementType,next.type());
      contents.add(next);
    } // end while
    Parser.accept(Token.CLOSESET);
    // Unlike sequences, sets have no length check here.
    return new BracketedExpression(contents,SetType.of(elementType));
  } // end of parseSet()
//--------------------------------------------------------------------------------------------------
  
  /**
   * 
   * @see NumericInterface#number()
   */
  @Override public NumberType number() //used for upperBound and lowerBound
  {
    // The type is either a limit on a number type or a NumberType itself; any other type fails the
    // cast.
    if (type() instanceof LimitOnSimpleType) return ((LimitOnSimpleType)type()).number();
    return (NumberType)type();
  }
//--------------------------------------------------------------------------------------------------
  
  @Override Expression cardinality()
  {
    // This counts the listed elements.
    return ConstantExpression.of(contents.size());
  }
//--------------------------------------------------------------------------------------------------
  
  @Override Predicate testThatItContains(Expression theMember)
  {
    // {a,b} gives m=a OR m=b. With no elements the result stays null.
    Predicate predicate = null;
    for (Expression e: contents)
      predicate = Predicate.either(predicate, Predicate.equals(theMember,e));
    return predicate;
  }
//--------------------------------------------------------------------------------------------------
  
  @Override boolean typeCanBeCoercedTo(Type t) throws ConvertionException
  {
    Type test;
    // t must be a sequence or set type; anything else fails the cast.
    if (t instanceof SequenceType) test = ((SequenceType)t).elementType();
    else test = ((SetType)t).memberType();
    // The type is reassigned only when every element fits, so a false result leaves this
    // unchanged.
    for (Expression e: contents) if (!e.type().isWithin(test)) return false;
    assignType(t);
    return true;
  }
//--------------------------------------------------------------------------------------------------

  /**
   * @return All the expressions, as an unmodifiable list
   */
  List<Expression> contents(){return Collections.unmodifiableList(contents);}
//-------------------------------------------------------------------------------------------------- 
  
  int numberOfElements(){return contents.size();}
//--------------------------------------------------------------------------------------------------

  /**
   * 
   * @see NumericInterface#lowerBound()
   */
  @Override public NumericConstant lowerBound()
  {
    return number().lowerBound();
  }
//--------------------------------------------------------------------------------------------------
  
  /**
   * 
   * @see NumericInterface#upperBound()
   */
  @Override public NumericConstant upperBound()
  {
    return number().upperBound();
  }
//--------------------------------------------------------------------------------------------------

  /**
   * 
   * @see NumericInterface#lowestInteger()
   */
  @Override public int lowestInteger()
  {
    return number().lowestInteger();
  }
//--------------------------------------------------------------------------------------------------
  
  /**
   * 
   * @see NumericInterface#highestInteger()
   */
  @Override public int highestInteger()
  {
    return number().highestInteger();
  }
//--------------------------------------------------------------------------------------------------

  /**
   * 
   * @see SequenceInterface#sequence()
   */
  @Override public SequenceType sequence()
  {
    return (SequenceType)type();
  }
//--------------------------------------------------------------------------------------------------

  /**
   * 
   * @see SequenceInterface#elementType()
   */
  @Override public Type elementType()
  {
    return sequence().elementType();
  }
//--------------------------------------------------------------------------------------------------
 
  /**
   * 
   * @see FunctionInterface#function()
   */
  @Override public FunctionType function()
  {
    return (FunctionType)type();
  }
//--------------------------------------------------------------------------------------------------
   
  /**
   * 
   * @see RelationInterface#relation()
   */
  @Override public RelationType relation()
  {
    return (RelationType)type();
  }
//--------------------------------------------------------------------------------------------------

  /**
   * 
   * @see RelationInterface#memberPair()
   */
  @Override public PairType memberPair()
  {
    return relation().memberPair();
  }
//--------------------------------------------------------------------------------------------------

  /**
   * 
   * @see RelationInterface#left()
   */
  @Override public Type left()
  {
    return relation().left();
  }
//--------------------------------------------------------------------------------------------------

  /**
   * 
   * @see RelationInterface#right()
   */
  @Override public Type right()
  {
    return relation().right();
  }
//--------------------------------------------------------------------------------------------------

  /**
   * 
   * @see SetInterface#set()
   */
  @Override public SetType set()
  {
    return (SetType)type();
  }
//--------------------------------------------------------------------------------------------------

  /**
   * 
   * @see SetInterface#memberType()
   */
  @Override public Type memberType()
  {
    return set().memberType();
  }
//--------------------------------------------------------------------------------------------------

  /**
   * @return this expression
   */
  @Override public BracketedExpression asBracketedExpression()
  {
    return this;
  }
//--------------------------------------------------------------------------------------------------
  
  /**
   * @return true if every element is a constant or a tuple starting with a constant
   */
  @Override public boolean firstElementOfTuplesIsConstant()
  {
    for (Expression e: contents)
    {
      if (e instanceof TupleExpression)
      {
        if (!((TupleExpression)e).startsWithAConstant()) return false;
      }
      else if (!(e instanceof ConstantExpression))
        return false;
    }
    return true;
  }
//--------------------------------------------------------------------------------------------------
  
  /**
   * @see ExplicitSetExpression#isSingleton(). allows the following: r=5, r:{5}, r:2..2
   * @return true if this expression always evaluates to a definite set with only one element: {5} but not {},{9,6} and not 1..1000
   */
  @Override public boolean isSingleton() {return contents.size()==1;}
//--------------------------------------------------------------------------------------------------  
 
  /**
   * @see ExplicitSetExpression#onlyElement(). If this expression  always evaluates to a set with only one element then this method will 
   * return that element 
   */
//--------------------------------------------------------------------------------------------------
  
  @Override public Expression onlyElement() {return contents.get(0);}
  
  /**
   * @see ExplicitSetExpression#size()
   */
  @Override public int size() {return contents.size();}
//--------------------------------------------------------------------------------------------------
  
/**
 * @see ExplicitSetExpression#testIsSubsetOf(Expression)
 */
  @Override public Predicate testIsSubsetOf(Expression e) throws ConvertionException
  {
    // e must implement ExplicitSetExpression, otherwise the cast throws.
    if (((ExplicitSetExpression)e).size()<=size()) return Predicate.WHICH_IS_FALSE; // {5} requires another element
    return testIsSubsetOfOrEqualTo(e);
  }
//--------------------------------------------------------------------------------------------------
  
/** @see ExplicitSetExpression#testIsSubsetOfOrEqualTo(Expression) */
  @Override public Predicate testIsSubsetOfOrEqualTo(Expression e) throws ConvertionException
  {
    if (((ExplicitSetExpression)e).size()<size()) return Predicate.WHICH_IS_FALSE; // can't be a subset if bigger
    Predicate result = null;
    if (e instanceof ConstantExpression) // e.g: (a,b) and (a,b)
    {
      if (SetConstant.from(e).elements() == null) // a whole type is tested by its values
        e = ConstantExpression.of(SetConstant.from(e).listed());
      for (Expression es: contents) // e.g: "a"
      {
        if (!(es instanceof ConstantExpression)) // e.g: x
        {
          Predicate subResult = null;
          for (Constant eb: SetConstant.from(e).elements()) // es: a,b
            subResult = Predicate.either(subResult,Predicate.equals(es,eb)); // e.g: x=a OR x=b
          result = Predicate.both(result,subResult); // e.g: x=a OR x=b for every x: (x or y)&(x or b)
        }
        else if (!SetConstant.from(e).contains(Constant.from(es))) return Predicate.WHICH_IS_FALSE;
      } // end for every element in this
    }
    // {x,y} against {a,b} gives (x=a OR x=b) AND (y=a OR y=b).
    if (e instanceof BracketedExpression) // e.g: (a,b) and (a,b) = true
    {
      BracketedExpression bigger = (BracketedExpression)e;
      for (Expression es: contents)
      {
        Predicate subResult = null;
        for (Expression eb: bigger.contents())
          subResult = Predicate.either(subResult,Predicate.equals(es,eb));
        result = Predicate.both(result,subResult);
      }
    }
    // When no condition was collected, the test counts as true.
    if (result==null) return Predicate.WHICH_IS_TRUE;
    return result;
  }
//--------------------------------------------------------------------------------------------------
  
//--------------------------------------------------------------------------------------------------

  private BracketedExpression(List<Expression> l, Type t)
  {
    // The list is stored, not copied; simplified and replaceVariable later swap it for a new one.
    assignType(t);
    contents = l;
  }
//--------------------------------------------------------------------------------------------------

  @Override Expression simplified() throws ConvertionException
  {
    // If all the elements simplify to constants then this becomes a constant
    List<Expression> improvedContents = new ArrayList<Expression>();
    List<Constant> fixedContents = new ArrayList<Constant>();
    for (Expression e: contents)
    {
      Expression newE = e.simplified();
      // fixedContents grows only while every earlier element was constant. Once one isn't, the
      // sizes never match again. Example: [1,x,2] gives fixed [1] and improved [1,x,2].
      if (newE instanceof ConstantExpression && fixedContents.size()==improvedContents.size()) 
        fixedContents.add(Constant.from(newE));
      improvedContents.add(newE);
    } //end of for every member
        
    if (fixedContents.size()==improvedContents.size())
    {
      // A non-sequence type must be a set type to become a constant.
      if (type() instanceof SequenceType)
        return ConstantExpression.of(SequenceConstant.of(fixedContents,type()));
      
      assert(type() instanceof SetType);
      return ConstantExpression.of(SetConstant.of(fixedContents,type()));        
    }
    
    //not all constants, so keep the simplified elements
    contents = improvedContents;
    // This object is updated in place and returned.
    return  this;
  } // end of simplified
//--------------------------------------------------------------------------------------------------

  @Override Expression copied()
  {
    // Elements are copied one by one; the type object is shared.
    List<Expression> l = new ArrayList<Expression>();
    for (Expression e: contents) l.add(e.copied());
    return new BracketedExpression(l,type());
  }
//--------------------------------------------------------------------------------------------------
 
  @Override Expression replaceVariable(Variable oldOne, Expression newOne)
  {
    // Unlike copied, this changes this object and returns it.
    List<Expression> newContents = new ArrayList<Expression>();
    for (Expression e: contents) 
      newContents.add(e.replaceVariable(oldOne,newOne));
    contents = newContents;
    return this;
  } // end of replaceVariable
//--------------------------------------------------------------------------------------------------

  @Override void createEssentialDeclarations(SAL sal) throws ConvertionException
  {
    // The type is converted first, so memberType() below reads the converted type.
    assignType(type().asUsedIn(sal));
    for (Expression e: contents) e.createEssentialDeclarations(sal);
    if (!isASequence()) memberType().mustBeDeclaredIn(sal);
  } // end of createEssentialDeclarations
//--------------------------------------------------------------------------------------------------

  @Override void outputInSAL() throws SALException
  {
    // Functions into Boolean are reported as a limitation.
    SALException.reportIf(isAFunction() && right() instanceof BooleanType,Limitation.BOTTOMED_BOOLEAN);
        
    if (type() instanceof SequenceType) 
      Contexts.outputSequence((SequenceType)type(),contents.toArray(new Expression[contents.size()]));
    else Contexts.outputOnly(type(),contents.toArray(new Expression[contents.size()]));
  } // end of outputInSAL
//--------------------------------------------------------------------------------------------------


} // end of BracketedExpression
