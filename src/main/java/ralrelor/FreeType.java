package ralrelor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

//An ordinary free type (unless it is polymorphic)
class FreeType extends Type {
  //RECURSIVE_DEFINITION is used to block recursive definitions
  static final FreeType RECURSIVE_DEFINITION = new FreeType();

  //Any type is compatible with a free type which has the same identifier.
  @Override
  boolean isCompatibleWith(Type t) {
    // When a canonical version exists, compatibility means the canonical versions of the two pure
    // versions are the same object; otherwise the identifiers of the pure versions are compared.
    if (t instanceof FreeType) {
      if (hasCannonical()) return pure().cannonicalVersion() == t.pure().cannonicalVersion();
      else return t.pure().identifier().equals(pure().identifier());
    } else if (t instanceof LimitOnSimpleType)
      return isCompatibleWith(((LimitOnSimpleType)t).underlyingType()); 
    // Any other kind of type is never compatible with a free type.
    return false;
  }
  
  //A free type is a basic type so it is used as it is.
  @Override
  Type mostGeneralOfThisOr(Type t) {
    return this;
  }

  //Parse a set of free type definitions.
  static void parseDeclaration(String name) throws ZException {
    //create a temporary free type
    FreeType newOne = new FreeType();
    //set that its identifier means it is being defined
    Parser.setMeaning(name,RECURSIVE_DEFINITION);
    //accept the '::='
    Parser.accept(Token.FREEDEF);
    //deal with the definitions
    do {
      // While the constants are parsed, the type name still means RECURSIVE_DEFINITION, so a
      // subscript type that refers back to this name finds the marker rather than the new type.
      // The name gets its real meaning only after the last '|'.
      String id = Parser.acceptedWordWithNoSuffix();
      FreeConstant fc;
      if (Parser.acceptedTokenWas(Token.LEFTFREE)) {
        Type t = Type.parseDefinition();
        fc = new FreeConstantWhichNeedsSubscript(newOne,t);
        Parser.accept(Token.RIGHTFREE);
      } else fc = new FreeConstant(newOne);
      // Each constant name is bound as soon as it is parsed.
      Parser.setMeaning(id,fc);
      //add this free constant to the type
      newOne.addItem(fc);
    } while(Parser.acceptedTokenWas(Token.BAR));
    //set the meaning to this type
    Parser.setMeaning(name,newOne);
  }

  //convert into SAL.
  @Override
  void convertToSAL() throws ConvertionException {
    //convert all the ones with subscript types
    for (FreeConstantWhichNeedsSubscript c: itemsWithSubscripts())
      c.convertToSAL();
    // Subscript types are converted first because the fallback below asks one of them for an
    // arbitrary value.
    for (FreeConstant c: items)
      if (!(c instanceof FreeConstantWhichNeedsSubscript)) {
        // The first plain constant in definition order becomes the canonical value, and the method
        // stops there.
        makeCannonical(c); return;
      }
    //default subscrpted by arbitrary of subscript type
    FreeConstantWhichNeedsSubscript c = (FreeConstantWhichNeedsSubscript)items.get(0);
    makeCannonical(c.subscriptedBy(c.subscriptType().arbitraryValue()));
  }

  //There is no limitation on a free type so anything is OK
  @Override
  boolean isWithin(Type t) throws ConvertionException {
    return true;
  }

  //Return a free type that is a combination of two other free types.
  static FreeType combinationOf(SyntacticElement a,SyntacticElement c) throws RefineException {
    FreeType one = (FreeType)a;
    FreeType other = (FreeType)c;
    FreeType both = new FreeType();
    assert one.identifier().equals(other.identifier());
    both.setIdentifier(one.identifier());
    //Return null if we can't combine the the two types, otherwise a new one
    //We need to make sure that items are only subscripted by one type.
    //Items subscripted by one type in one version, and a different type in another
    //version could not be used as both. They must be subscripted by the same type
    //in all versions they exist in.
    //Here take the record the items that we already have.
    Map<String,FreeConstant> onesConstants = new HashMap<String,FreeConstant>();
    //start with the first one adding everything
    for (FreeConstant x: one.items()) {
      // Every constant from either input is retyped to the combination, so afterwards it reports
      // the combined type. The result holds the union, and for shared names the constant from one
      // is kept.
      x.setType(both); //just in case it hasn't been since it lives just in onew version
      both.addItem(x); onesConstants.put(x.identifier(),x);
    }
    //Now see which constants we have added to the other one
    for (FreeConstant x: other.items()) {
      //is this new?
      if (onesConstants.containsKey(x.identifier())) {
        //what exactly was that subscriptedbyone
        FreeConstant y = onesConstants.get(x.identifier());
        //if they both need one then that one must be the same in both
        if (x.needsSubscript() && y.needsSubscript()) { 
          // A constant present in both versions must be plain in both, or subscripted by
          // compatible types in both. Any mismatch returns null.
          if (!x.subscriptType().isCompatibleWith(y.subscriptType())) return null;
        //if one needs one and the other doesn't then there's trouble
        } else if (x.needsSubscript() || y.needsSubscript()) return null;
      } else { x.setType(both); both.addItem(x); } //this is a new one from the other one
    }
    //we would now have the combination so set the canonical value which therefore
    //set the pure value.
    Constant arbitraryOne = null;
    //If one of the types has an arbitrary value use it to see if it is 
    //in the combination, if it is then use that one
    if (one.arbitraryValueIsSet()) arbitraryOne = one.arbitraryValue();
    else if (other.arbitraryValueIsSet() 
        && both.containsItem((FreeConstant)other.arbitraryValue()))
      arbitraryOne = other.arbitraryValue();
    else {
      //find one that is not subscript
      for (FreeConstant i: both.items()) 
        if (!(i instanceof FreeConstantWhichNeedsSubscript)) {arbitraryOne = i; break;}
      //if there isn't one that isn't subscripted then we'll have to use any
      if (arbitraryOne == null) arbitraryOne = both.anItem();
    }
    // The canonical value is chosen in this order: the arbitrary value of one, which is always
    // present since all of its items were added; then that of other, if it is contained; then the
    // first plain constant; then the first item, even if it is subscripted.
    both.makeCannonical(arbitraryOne);
    // This is done after the canonical value is set.
    both.isReplacementFor(one,other);
    return both;
  }
    
  //Output a free type as a SAL datatype.
  @Override
  void outputDefinitionAsSAL() throws SALException {
    //if it is not cannonical then the cannonical version is output
    if (!isCannonical()) cannonicalVersion().outputDefinitionAsSAL();
    //If the pure version has a set compherension we need to output the set comp
    //rather than the definition. So then it would have been output.
    else if (!setComprehensionForPureWasOutput()) { 
      // Items come from the pure version and are separated by commas. When the type is bottomed,
      // the bottom constant comes last, after its own comma.
      Generator.outputSALLine(Token.DATATYPE);
      //output the types separated by commas
      boolean first = true;
      Generator.increaseMarginOnSALOutput();
      for (Constant c: ((FreeType)pure()).items()) {
        if (first) first = false; else Generator.outputSALLine(Token.COMMA);
        //output what defines this item
        c.outputDefinitionAsSAL();
      }
      //if its bottomed then the bottom constant is part of the definition
      if (isBottomed()) { Generator.outputSALLine(Token.COMMA); Generator.outputSAL(bottomConstant());  }
      // The margin is reduced after the final newline, so END is written at the outer margin.
      Generator.outputNewLineInSAL();
      Generator.decreaseMarginOnSALOutput();
      Generator.outputSAL(Token.END);
      //end
    }
  }

  //Free types are only constructed within this class.
  private FreeType() {
    //Note that there is no need to create bottomed version until it is used.
  }
  
  //The free constants are in a List.
  private List<FreeConstant> items = null;
  
  private void addItem(FreeConstant c) {
    // The list is created on the first addition; until then items is null.
    if (items == null) items = new ArrayList<FreeConstant>(); 
    // After each addition NumericConstant is given the current count, e.g. 3 after the third
    // constant, so numbers cover the largest free type.
    items.add(c);
    //The values can be numeric so let the number class know
    //it should be an int big enough for all the values in this type.
    NumericConstant.couldGoUpTo(items.size());
  }
  
  /**
   * Requires at least one item; returns the first one in definition order.
   */
  FreeConstant anItem() { assert items != null; return items.get(0); }
  
  /**
   * Membership uses List.contains, i.e. equals.
   */
  private boolean containsItem(FreeConstant c) { return items.contains(c); }
  
  private List<FreeConstant> items() { 
    // Returns a read-only view, or null when nothing has been added.
    if (items==null) return null; return Collections.unmodifiableList(items); 
  }
  
  //Return all the items that need subscripts.
  private Set<FreeConstantWhichNeedsSubscript> itemsWithSubscripts() {
    // This is a HashSet, so iteration does not follow definition order.
    Set<FreeConstantWhichNeedsSubscript> result = new HashSet<FreeConstantWhichNeedsSubscript>();
    if (items != null) for (FreeConstant c: items) {
      if (c instanceof FreeConstantWhichNeedsSubscript) 
        result.add((FreeConstantWhichNeedsSubscript)c);
    }
    return result;
  }

  //A free type has its identifier from being defined or combined.
  //The value selected for its canonoical value will be any simple constant.
  @Override
  void setArtificialIdentifier() { assert false; }

  //It doesn't have a bottomed version set until it is actually created
  @Override
  void createBottomedVersion() { 
    // The bottomed version is a new free type with no items. It gets the bottom constant and an
    // identifier derived from this type.
    FreeType b = new FreeType();
    setBottomedVersion(b,FreeConstant.bottom(this));
    b.setIdentifier(identifierForBottomed(this));
  }

  @Override
  void willBeUsedIn(SAL sal) throws ConvertionException {
    // Returns at once when the type only needs to be marked.
    if (needsNothingMoreThanMarkForUseIn(sal)) return;
    //Any types used to subscript items in the definition will be used.
    //That is items that could be used in the definition are used.
    //If they are never used and don't appear in sal it doesn't matter.
    for (FreeConstantWhichNeedsSubscript c: ((FreeType)pure()).itemsWithSubscripts())
      c.subscriptType().willBeUsedIn(sal);
    // The type is declared after its subscript types are marked, since its definition refers to
    // them.
    mustBeDeclaredIn(sal);
  }
  
  @Override
  boolean easyToInstantiate() {
    //It must be easily instantiated and all its subscript
    //types must be easily instantiated.
    Set<FreeConstantWhichNeedsSubscript> complicatedOnes = itemsWithSubscripts();
    // Only subscript types are checked, so a free type with no subscripted constants is always
    // easy to instantiate.
    for (FreeConstantWhichNeedsSubscript f: complicatedOnes)
      if (!f.subscriptType().easyToInstantiate()) return false;
    return true;
  }
  
  //The subscripted items are subscripted by every value of the subscript type.
  //The values of free constants are just themselves
  @Override
  void instantiateConstantValues() {
    // Values are added in definition order. A subscripted constant adds one value per instantiated
    // value of its subscript type.
    for (FreeConstant c: items()) {
      if (c.needsSubscript())
        for (Constant v: c.subscriptType().instantiatedValues())
          addToValueList(c.subscriptedBy(v));
      else addToValueList(c);
    }
  }
  
  //The subscripted items are subscripted by every value of the subscript type.
  //The values of free constants are just themselves
  @Override
  void instantiateValues() {
    // Unlike instantiateConstantValues, the subscript here ranges over every value except bottom.
    for (FreeConstant c: items()) {
      if (c.needsSubscript()) 
        for (Constant v: c.subscriptType().everyValueExceptBottom())
          addToValueList(c.subscriptedBy(v));
      else addToValueList(c);
    }
  }
  
  //The number of possible values is the sum of the possible
  //values of the subscript types, one for each plain constant
  //and the bottom count.
  @Override
  int numberOfPossibleValues() {
    // Example: A | B | C⟨⟨T⟩⟩, where T has 3 possible values, gives bottomCount() + 1 + 1 + 3.
    int sum = bottomCount();
    // Must be called on the canonical version. The items counted are those of the pure version.
    assert isCannonical();
    for (FreeConstant i: ((FreeType)pure()).items()) {
      if (i.needsSubscript()) 
        sum += i.subscriptType().numberOfPossibleValues();
      else sum++;
    }
    return sum;
  }
}
