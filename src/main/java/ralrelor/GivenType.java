package ralrelor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

 class GivenType extends Type {


 /**
  * Number of values a given type gets when fewer constants are named; this is shared by every
  * given type and can be changed by setDefaultLength.
  */
 private static int DEFAULT_LENGTH = 3;

 static int getDefaulthLength() {
  return DEFAULT_LENGTH;
 }

 static void setDefaultLength(int d) {
  DEFAULT_LENGTH=d;
 }

 @Override
 boolean isCompatibleWith(Type t) {
  // Given types match by the identifier of their pure form. A limit on a simple type is judged by
  // its underlying type.
  if(t instanceof GivenType)
   return t.pure().identifier().equals(pure().identifier());
  if(t instanceof LimitOnSimpleType)
   return isCompatibleWith(((LimitOnSimpleType)t).underlyingType());
  return false;
 }

 @Override
 Type mostGeneralOfThisOr(Type t) {
  return this;      // i.e. a totally new type isn't more general, but this is most general if they are the same type
 }

 // turn these starting with capital letters, into a new type
 static void parseDeclarations() throws ZException {
  Parser.accept(Token.OPENING_SQUARE_BRACKET);
  do {
   parseGivenDeclaration();
   Parser.nextTokenMustBeOneOf(Token.COMMA, Token.CLOSING_SQUARE_BRACKET);
  } while(Parser.acceptedTokenWas(Token.COMMA));
  Parser.accept(Token.CLOSING_SQUARE_BRACKET);
 }

 static void parseGivenDeclaration() throws ZException {
  String name = Parser.acceptedWordWithNoSuffix();
  GivenType newOne = new GivenType();
  NumericConstant.couldGoUpTo(DEFAULT_LENGTH);     // the 1st possible values for any default ints shouldn't be beyond this
  Parser.setMeaning(name, newOne);
 }

 // picks a canonical value for the type, instantiating its values if needed
 void convertToSAL() throws ConvertionException {
  // Once a canonical version exists, nothing more is instantiated, so repeated conversion does
  // nothing.
  if(hasCannonical()) return;
  if(!valuesHaveBeenInstantiated())
   pure().instantiateConstantValues();
  makeCannonical(pure().instantiatedValues().get(0));     // just the 1st one of these to avoid inconsistencies
 }

 boolean isWithin(Type t) throws ConvertionException {
  return(true);     // no empty givens are allowed
 }

 static GivenType combinationOf(SyntacticElement a, SyntacticElement b) throws RefineException {
  GivenType one = (GivenType)a, other = (GivenType)b;
  GivenType both = new GivenType();
  assert one.identifier().equals(other.identifier());
  both.setIdentifier(one.identifier());

  Set<String> onesConstants = new HashSet<>();
  if(one.getNamedElements()!=null)
   for(GivenConstant c : one.getNamedElements()) {
    // Each constant is moved to the combined type, keeping its identifier.
    c.setType(both);
    both.addMember(c);  // keep the identifier
    onesConstants.add(c.identifier());
   }
  // Constants of other whose identifier was already taken from one are skipped, so each name
  // appears once in the combined type.
  if(other.getNamedElements()!=null)
   for(GivenConstant c : other.getNamedElements())
    if(!onesConstants.contains(c.identifier())) {
     c.setType(both);
     both.addMember(c);  // keep the identifier
    }
  both.instantiateConstantValues();
  both.makeCannonical(both.instantiatedValues().get(0));    // this is safe to use one of the 2 as an example for the cannonical version
  both.isReplacementFor(one, other);
  return both;
 }

 @Override
 void outputDefinitionAsSAL() throws SALException {
  // Only the canonical version writes out the value set; any other type forwards to its canonical
  // version.
  if(isCannonical()) {
   if(!valuesHaveBeenInstantiated()) instantiateConstantValues();
   if(!setComprehensionForPureWasOutput())
    Generator.outputBracketed(Token.OPENING_CURLY_BRACKET, everyValue().toArray(new Constant[everyValue().size()]));
   return;
  } cannonicalVersion().outputDefinitionAsSAL();
 }

 private List<GivenConstant> namedElements = null;        // i.e. named in z declaration, not instantiated as const by other switches

 void addMember(GivenConstant c) {
  // The list is created lazily, so null means no constants were named.
  if(namedElements==null) namedElements = new ArrayList<>();
  namedElements.add(c);
  NumericConstant.couldGoUpTo(namedElements.size());
 }                                                                // do this even if this type is beyond the defaults, as these given constants do need to exist

 void addMember(String newMember) throws ZException {
  GivenConstant g = new GivenConstant(this);
  Parser.setMeaning(newMember, g);
  addMember(g);
 }

 Constant getMemberCalled(String s) {
  for(Constant c : namedElements)
   if(c.identifier().equals(s)) return c;
  assert false;
  return null;
 }

 List<GivenConstant> getNamedElements() {
  if(namedElements==null) return null;
  return Collections.unmodifiableList(namedElements);
 }

 public String toString() {
  return identifier();
 }

 @Override
 void setArtificialIdentifier() {
  assert false; // all given type instances should be named in the input
 }


 @Override
 void createBottomedVersion() {
  GivenType b = new GivenType();
  b.setIdentifier(identifierForBottomed(this));
  GivenConstant bc = GivenConstant.bottom(this);
  setBottomedVersion(b, bc);
 }

 @Override
 void willBeUsedIn(SAL sal) throws ConvertionException {
  if(needsNothingMoreThanMarkForUseIn(sal)) return;    // this doesn't check that the instances of any referenced constants need to be recorded in the sal.
  mustBeDeclaredIn(sal);
 }

 boolean easyToInstantiate() {
  return true; // if these are a set of given constants, or eventualy just a default number is used for propositional abstraction
 }

 @Override
 void instantiateValues() {
  instantiateConstantValues();
 }

 @Override
 void instantiateConstantValues() {
  int start;
  if(namedElements==null) start=0;
  else {
   for(GivenConstant c : namedElements) addToValueList(c); // by reference so any child type will have at least all the same named constants in their list,
                                                                                                        // assume that for compatibility a type must be equal
   start = namedElements.size();
  }
  // Named constants fill the first places and artificial ones pad up to DEFAULT_LENGTH. With 1
  // named constant and a length of 3, two are added, numbered 2 and 3.
  for(int i=start ; i<DEFAULT_LENGTH ; i++) {
   GivenConstant c = new GivenConstant(this);
   c.setArtificialIdentifier(pure().identifier(), i+1); // reference 1st possible pure version of the type
   addToValueList(c);
  }
 }

 @Override
 int numberOfPossibleValues() {
  // There are never fewer than DEFAULT_LENGTH values, and more only when more constants are named:
  // 5 named with a length of 3 gives 5.
  if(namedElements==null) return DEFAULT_LENGTH;
  if(namedElements.size()<DEFAULT_LENGTH) return DEFAULT_LENGTH;
  else return namedElements.size();
 }
}
