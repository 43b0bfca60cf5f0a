/*
 * Stands for the size of a set or sequence operand, typed as a natural number. of checks that the
 * operand is a set expression and not a complex set comprehension before building it. simplified
 * turns the size into a constant wherever it can be worked out, and splits a concatenation into a
 * sum of two sizes. For a set, createEssentialDeclarations declares the member type and asks SAL
 * for a counter; outputInSAL then names that counter from the same member type.
 */
package ralrelor;

/**
 * Used to calculate the size of a sequence or set
 * E.g: #(sequence), #(set)
 */
class CardinalityExpression extends MonadicExpression implements NumericInterface
{
  
  static CardinalityExpression of(Expression a) throws ZException 
  {
    a.mustBeASetExpression();
    Parser.reportAnErrorIf(a.isComplexSetComprehension(),Limitation.COMPLEX_SET_COMPREHENSIONS);
    return new CardinalityExpression(a);
  }
  
//--------------------------------------------------------------------------------------------------

  @Override public NumberType number() {return NumberType.NATURAL;}
  

  @Override public NumericConstant lowerBound()
  {
    // Zero, because an empty set or sequence is allowed.
    return NumericConstant.of(NumberType.NATURAL, 0);
  }
//--------------------------------------------------------------------------------------------------
  
  @Override public NumericConstant upperBound()
  {
    return NumericConstant.of(NumberType.NATURAL, highestInteger());
  }
//--------------------------------------------------------------------------------------------------

  @Override public int lowestInteger()
  {
    return 0;
  }
//--------------------------------------------------------------------------------------------------
  
  
  @Override public int highestInteger()
  {
    // A sequence can be no longer than the global maximum length. A set has at most one element
    // per value of its member type, so a set over a type with 3 values gives 3.
    if (argumentIsSequence()) return SequenceType.maximumLength();
    return ((SetInterface)argumentType()).memberType().numberOfPossibleValues();
  }
  
//--------------------------------------------------------------------------------------------------

  private CardinalityExpression(Expression operand){setMonadic(operand,NumberType.NATURAL);}
//--------------------------------------------------------------------------------------------------

  @Override Expression simplified() throws ConvertionException
  {
    simplifyArgument();   
   
    // The order matters: an empty argument gives 0 before anything else, and a type expression
    // counts every value of its type.
    if (argumentIsEmpty()) return ConstantExpression.of(0);
    if (argument() instanceof TypeExpression) return ConstantExpression.of(argumentType().numberOfPossibleValues());
    if (argumentIsConstant()) return ConstantExpression.of(Constant.from(argument()).size());
    // A listed set or sequence, or a subrange, works out its own count through cardinality.
    if (argument() instanceof BracketedExpression || argument() instanceof SubrangeExpression)
      return argument().cardinality();
    // #(a^b) is #a + #b
    if (argument() instanceof ConcatenationExpression)
      return ArithmeticExpression.sumOf(new CardinalityExpression(((ConcatenationExpression)argument()).getLhs()),
        new CardinalityExpression(((ConcatenationExpression)argument()).getRhs())).simplified();
    
    // Anything else stays as a size to be found in SAL.
    return this;
  } // end of simplified
//--------------------------------------------------------------------------------------------------
  
  @Override Expression copied() {return new CardinalityExpression(argument().copied());}
//--------------------------------------------------------------------------------------------------

  @Override void createEssentialDeclarations(SAL sal) throws ConvertionException
  {
    convertTypeToSAL();
    argument().createEssentialDeclarations(sal);
    // A sequence has its own size operation, so no member type declaration or counter is needed.
    if (argumentIsSequence()) return;
    
    ((SetInterface)argumentType()).memberType().mustBeDeclaredIn(sal);
    // The counter requested here is the one outputInSAL names from "Counter" and the member type
    // identifier.
    sal.needsACounterFor(argumentType());
  } // end of createEssentialDeclarations
//--------------------------------------------------------------------------------------------------

  @Override void outputInSAL() throws SALException
  {
    // Sequences use the sequence context's size. Sets call size on the counter made for their
    // member type.
    if (argumentIsSequence())
      Contexts.outputUse(Token.SEQUENCE,Token.SIZE,argument());
    else Generator.outputSAL(
      SyntacticElement.artificialIdentifierMadeFrom("Counter",((SetType)argumentType()).memberType().identifier()),
      Token.EXCLAMATION,Token.SIZE,Token.OPENING_ROUND_BRACKET,argument(),Token.CLOSING_ROUND_BRACKET);
  } // end of outputInSAL
//--------------------------------------------------------------------------------------------------	

} // end of CardinalityExpression
