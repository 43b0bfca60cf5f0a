/*
 * Holds one parsed Z specification and reads it from a LaTeX token stream through the static
 * Parser. readInSpec walks the axdef, schema and zed blocks, and declarations go into a dictionary
 * that maps names to elements while also keeping declaration order; axiomatic predicates go into
 * AxiomaticDefinitions. Schemas are assigned by arrival: the first becomes the state schema, the
 * second the init schema, and later ones become operations or skipped pre-schemas. The
 * two-argument constructor merges an abstract and a concrete specification, sharing, unifying or
 * renaming clashing names, and readInRetrieveRelation then parses the schema linking their states.
 * uniqueVariables and convertAxDefsTo supply what a SAL conversion needs from the result.
 */
package ralrelor;

import static ralrelor.Token.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Zed {

/**
 * Gathers global variables and predicates from every axdef block, plus initialisation comparisons
 * read inside zed clauses, so that convertTo can emit them together.
 */
private class AxiomaticDefinitions {
	
	/**
	 * Stays null until the first predicate arrives; convertTo takes null to mean nothing is added
	 * to the invariant.
	 */
	private List<Predicate> predicates = null;
	
	/**
	 * Reads declaration lines separated by line breaks or semicolons. The loop stops when the
	 * separator is neither, leaving a where or end token unconsumed for readOneIn; on a warning
	 * branch only the loop condition can consume a token, so after a doubled line break the second
	 * one is swallowed and reading continues.
	 */
	private void readGlobalVariableDeclarations() throws ZException {
		assert Variable.declarationIsAboutToStart();
		do {
			if (Parser.nextTokenIs(WHERE)) { 
				Parser.warnAbout("incorrect line break, semicolon or \\also before \\ST or \\where");
			} else if (Parser.nextTokenIs(ENDAXDEF)) {
				Parser.warnAbout("incorrect line break, semicolon or \\also before "+ENDAXDEF);
			} else if (Parser.nextTokenIs(LINEBREAK)) {
				Parser.warnAbout("a line break, semicolon or \\also followed by another line break, semicolon or \\also is incorrect");
			} else {
				Set<String> listOfIdentifiers = Variable.parseListOfNewOnesWithNoSuffix();
				Type t = Type.parseDefinition();
				for (String n : listOfIdentifiers) {
					GlobalVariable g; 
					// Names declared with a given type become members of that type rather than
					// dictionary entries; other names become globals, numeric ones in the subclass
					// whose limits convertTo sets.
					if (t instanceof GivenType) { ((GivenType) t).addMember(n);
					} else {
						if (t.isNumeric()) { g = new NumericGlobalVariable(t);     
						} else {             g =        new GlobalVariable(t);
						}
						dictionary.addNewEntry(n,g);
					}
				}			
				// Checks the separator without consuming it; the loop condition accepts a line
				// break or semicolon, while where or end is left for readOneIn.
				Parser.nextTokenMustBeOneOf(LINEBREAK,SEMICOLON,WHERE,ENDAXDEF);
			}
		} while (Parser.acceptedTokenWas(LINEBREAK) || Parser.acceptedTokenWas(SEMICOLON));
	}

	/**
	 * Reads one axdef block, which may hold declarations only, predicates only, or both.
	 */
	private void readOneIn() throws ZException {
		Parser.accept(BEGINAXDEF);
		if (Variable.declarationIsAboutToStart()) readGlobalVariableDeclarations();
		// Accepts the where token if present; without it, predicates are still read when an
		// expression starts directly.
		if (Parser.acceptedTokenWas(WHERE) || Expression.isAboutToStart()) {
			// Predicates from successive blocks accumulate in one list.
			if (predicates == null) predicates =              Predicate.parseListUpto(ENDAXDEF);
			else                    predicates.addAll(Predicate.parseListUpto(ENDAXDEF));
		}
		Parser.accept(ENDAXDEF);                                                 
	}
	
	/**
	 * Called from a zed clause when a line starts with an existing identifier; the line is read as
	 * one comparison predicate and joins the axiomatic predicates.
	 */
	void readInInitialization() throws ZException	{
		if (predicates == null) predicates = new ArrayList<>();
		predicates.add(ComparisonPredicate.parse());
	}

	/**
	 * Works in a fixed order: limits are set on every numeric global before any global is
	 * transformed, predicates are simplified before the globals are emitted, and the invariant is
	 * extended last.
	 */
	void convertTo(SAL sal) throws ConvertionException {
		List<GlobalVariable> globalVariables =    new ArrayList<GlobalVariable >(); 
		// Globals come from the enclosing dictionary's declaration order, so they are emitted in
		// the order they were declared.
		for (SyntacticElement x : declarationsInOrder()) {
			if (x instanceof GlobalVariable ) {
				    globalVariables.add(   (GlobalVariable) x);
				if (x instanceof NumericGlobalVariable) {
					((NumericGlobalVariable)x).setLimits();
				}
			}
		}
		if (predicates != null) predicates = Predicate.simplifiedList(predicates,null);
		for (GlobalVariable g : globalVariables) g.transformTo(sal);
		// With no predicates at all, only the globals are emitted.
		if (predicates == null) return;
		Predicate.createEssentialDeclarations(predicates,sal);
		sal.invariantMustInclude(predicates);	
	}              
}
private final AxiomaticDefinitions axDefs = new AxiomaticDefinitions();
		
void convertAxDefsTo(SAL sal) throws ConvertionException {
	axDefs.convertTo(sal);
}

/**
 * Keeps two views: a map from each name to its latest element, where redeclaring a name overwrites
 * it, and a list in declaration order, which keeps both the old and the new element.
 */
private class Dictionary {

	private final Map<String,SyntacticElement> lookUp = new HashMap<>();
	Map<String,SyntacticElement> lookUpTable() {
		return Collections.unmodifiableMap(lookUp);
	}
	
	private final List<SyntacticElement> entriesInOrderOfDeclaration = new LinkedList<>();
	
	Set<String> allWords() {
		return lookUp.keySet();
	}
	
	/**
	 * Sets the element's identifier before storing it. Free constants, given constants and the two
	 * shared singletons go into the map only, so they never appear in declarationsInOrder.
	 */
	void addNewEntry(String identifier, SyntacticElement thingIdentified) {
		assert !entriesInOrderOfDeclaration.contains(thingIdentified);
		thingIdentified.setIdentifier(identifier);
		lookUp.put(identifier,thingIdentified);
		if (thingIdentified instanceof FreeConstant              ) return;
		if (thingIdentified instanceof GivenConstant             ) return;
		if (thingIdentified == FreeType     .RECURSIVE_DEFINITION) return;
		if (thingIdentified == BooleanType  .PURE                ) return;
		entriesInOrderOfDeclaration.add(thingIdentified);
	}
	
	boolean contains(String s) {
		return lookUp.containsKey(s);
	}
	
	/**
	 * True only when the name exists and its element kind maps to the given token, e.g. a schema
	 * name checked against SCHEMANAME.
	 */
	boolean contains(String s, Token t) {
		return lookUp.containsKey(s)                             
				&& meaningOf(s) == t;
	}
	
	List<SyntacticElement> declarationsInOrder() {
		return Collections.unmodifiableList(entriesInOrderOfDeclaration);
	}
	
	/**
	 * Entries from d overwrite same-named entries already here, so when the Zed constructor
	 * includes the abstract and then the concrete dictionary, a shared name maps to the concrete
	 * element until the clash is settled.
	 */
	void include(Dictionary d) {
		lookUp.putAll(                 d.lookUpTable()    );
		entriesInOrderOfDeclaration.addAll(               d.declarationsInOrder());
	}
	
	SyntacticElement lookUp(String s) {
		return lookUp.get(s);          
	}
	
	/**
	 * An element of none of the four kinds trips the assertion, and yields null when assertions
	 * are disabled.
	 */
	Token meaningOf(String i) {
		assert lookUp.containsKey(i);
		final SyntacticElement s = lookUp.get(i);
		if (s instanceof Constant) return CONSTANTNAME;
		if (s instanceof Schema  ) return SCHEMANAME;
		if (s instanceof Type    ) return TYPE_NAME;
		if (s instanceof Variable) return IDENTIFIER;
		assert false;
		return null;
	}
	
	private void removeEntryFor(String identifier) {
		lookUp.remove(identifier);
	}

	void removeFromOrder(SyntacticElement x) {
		entriesInOrderOfDeclaration.remove(x);
	}
	
	/**
	 * Puts the replacement at the old element's index, e.g. replacing the second of three entries
	 * leaves it second; the replacement takes the old identifier even when the old element was not
	 * in the list.
	 */
	void replaceInOrder(SyntacticElement old, SyntacticElement replacement) {
		if (entriesInOrderOfDeclaration.contains(old)) {
			final int i = entriesInOrderOfDeclaration.indexOf(old);
			entriesInOrderOfDeclaration.remove(old);
			entriesInOrderOfDeclaration.add(i,replacement);
		}
		replacement.setIdentifier(old.identifier());
	}
}        
private final Dictionary dictionary = new Dictionary();
     Dictionary dictionary() {return dictionary;}

void addToDictionary(String i, SyntacticElement e) {
	    dictionary.addNewEntry(i, e);
}

List<SyntacticElement> declarationsInOrder() {
	     return dictionary.declarationsInOrder();
}

/**
 * Reserved words take precedence over dictionary entries of the same name.
 */
Token meaningOf(String s) {
	if (ReservedWords.thereIsOneCalled(s)) return ReservedWords.meaningOf(s);
	return dictionary.meaningOf(s);
}

SyntacticElement dictionaryEntryFor(String i) {
	return dictionary.lookUp(i);
}
       
/**
 * Builds the variable list in declaration order: every state variable, plus local variables, where
 * a local variable whose lookup name leads to another element is either dropped as redundant or,
 * when the types differ, kept with a prefixed name.
 */
List<Variable> uniqueVariables() {
	final Set<Variable> mustHaveCannonicalNames = new HashSet<>();
	final Set<Variable>      isRedundant         = new HashSet<>();
	for (final SyntacticElement e : declarationsInOrder()) if 
	                            (e instanceof LocalVariable) {
		// Looks the identifier up with _' replaced by !, e.g. a_' looks up a!; for a name without
		// _' this is simply the latest element declared under that name.
		final LocalVariable  lastOne = 
				(LocalVariable) dictionary.lookUp(e.identifier().replace("_'","!"));
			final LocalVariable v = (LocalVariable) e;
			if (v        != lastOne) {
				// Differing types keep both and force prefixed names; otherwise the status already
				// recorded for lastOne passes to v, and if none is recorded lastOne is marked
				// redundant. Trace: x declared twice with one type marks the second redundant, and
				// the second's own turn is skipped because it is its own lookup result, so the
				// first survives.
				if (!v.type().isSameAs(lastOne.type())) {
					mustHaveCannonicalNames.add(v);
					mustHaveCannonicalNames.add(lastOne);
				} else if (mustHaveCannonicalNames.contains(lastOne)) {
					mustHaveCannonicalNames.add(v);
				} else if (isRedundant             .contains(lastOne)) {
					isRedundant             .add(v);
				} else {
					isRedundant             .add(lastOne);
				}
			}
	}
	// A second pass keeps declaration order for the output, so the first pass must finish marking
	// before anything is emitted.
	final List<Variable> result = new ArrayList<>();
	for (SyntacticElement e : declarationsInOrder()) if 
	                    (e instanceof LocalVariable) {
		final LocalVariable l = (LocalVariable) e;
		if (!isRedundant.contains(l)) {
			if (  mustHaveCannonicalNames.contains(l)) l.mustUsePrefix(      );
			result.add(l);
		}
	} else if (e instanceof StateVariable) {
		result.add((StateVariable) e);
	}
	return result;
}

boolean   vocabularyContains   (String s) {
	return ReservedWords.thereIsOneCalled(s)
			|| dictionary.contains(s);
}

/**
 * Eight fixed words that meaningOf and vocabularyContains check before the dictionary, so they
 * keep their reserved token whatever the dictionary holds.
 */
private static class ReservedWords {
	private static final Map<String,Token> RESERVED_WORDS_IN_ZED = allReservedWordsInZed();
	private static         Map<String,Token> allReservedWordsInZed() {
		final Map<String,Token> result = new HashMap<>();
		result.put("false" ,FALSE );
		result.put("first" ,FIRST );
		result.put("front" ,FRONT );
		result.put("head"  ,HEAD  );
		result.put("last"  ,LAST  );
		result.put("second",SECOND);
		result.put("tail"  ,TAIL  );
		result.put("true"  ,TRUE  );
		return Collections.unmodifiableMap(result);
	}
	static boolean  thereIsOneCalled(String s) {return RESERVED_WORDS_IN_ZED.containsKey(s);}
	static Token        meaningOf  (String s) {return RESERVED_WORDS_IN_ZED.get(s);}
}


/**
 * Set by the first schema read in readInSpec, or replaced by a fresh schema in
 * readInRetrieveRelation; readInSpec reports an error if it is still null at the end.
 */
private StateSchema stateSchema = null;
StateSchema stateSchema() {
	return stateSchema;
}

/** Currently this does nothing but parse the declaration. */
@SuppressWarnings("unused")
private InitSchema   initSchema = null;

/** Starting from 0, counts the opening brackets accepted; otherwise accepts closing brackets
 *  and returns how many remain open. */
private int bracketCount(int startingFrom) throws ZException {
	int endPoint = startingFrom;
	// The closing branch first requires a closing bracket, then accepts them one at a time but
	// never more than are open, leaving any surplus for the caller.
	if (startingFrom == 0) while (Parser.acceptedTokenWas       (OPENING_ROUND_BRACKET)) endPoint++;
	else             {Parser.nextTokenMustBe                    (CLOSING_ROUND_BRACKET);
					   for (; endPoint > 0 && 
					   Parser.acceptedTokenWas                  (CLOSING_ROUND_BRACKET); endPoint--);}
	return endPoint;
}                                                  

/**
 * Dispatches on the token after a new name: a free type definition, a colon declaring a given type
 * member or numeric constant, or a definition by MEANS.
 */
private void readInDefinitionOf(String newName) throws ZException {
	Parser.nextTokenMustBeOneOf(FREEDEF, COLON, MEANS);
	switch(Parser.nextToken()) {
		case FREEDEF: FreeType.parseDeclaration(newName);                      
					  break;
		case COLON  : { Parser.acceptToken();
		                Type t = Type.parseDefinition();
		                // A type that is neither given nor numeric is rejected under the constants
		                // limitation.
		                if (t instanceof GivenType) ((GivenType) t).addMember(newName);
		                else {
		                	if (t.isNumeric()) dictionary.addNewEntry(newName,NumericConstant.of(t));
					        else        Parser.reportAnError          (      Limitation.CONSTANTS); }
		              break;}
		case MEANS  : Parser.acceptToken();
					  int bracketCounter;
		              // After MEANS the first token picks the form: a schema in box or bracket
		              // form, a numeric or named constant, a range, a boolean, a bracketed type,
		              // or any other type.
		              switch (Parser.nextToken()) {                     
		                    case   LEFTSCHEMA              : Parser.acceptToken();
		                                                     readInSchemaUpto(newName,RIGHTSCHEMA); 
		                                                     break;
		                    case OPENING_SQUARE_BRACKET    : Parser.acceptToken();
		                                                     readInSchemaUpto(newName,CLOSING_SQUARE_BRACKET);
		                                                     break;	  
		                    case SCHEMANAME                : Parser.reportAnError(Limitation.CONSTRUCTED_SCHEMAS); 
		                                                     break;		                    
		                    case CONSTANTNAME              :	       
		                    case SOMENUMBER                :{ final Constant c = Constant.parse();
		                                                       // A numeric constant followed by UPTO starts a
		                                                       // range, so the name is bound to a limit type rather
		                                                       // than to the constant.
		                                                       if (c.type().isNumeric() && 
		                                                           Parser.nextTokenIs(UPTO))
		                                                             Parser.setMeaning(newName,LimitOnSimpleType.parseAfter(c));
		                                                     else  Parser.setMeaning(newName,c     );
		                                                     break;}
		                    case FALSE                     : 
		                    case TRUE                      : dictionary.addNewEntry(newName,BooleanConstant.parse());
		                                                     break;
		                    case OPENING_ROUND_BRACKET     : bracketCounter = bracketCount(0);
		                                                    {Type t = Type.parseDefinition();
		                    								 // Alternates closing and parsing until every opening
		                    								 // bracket is matched. With two opening brackets,
		                    								 // bracketCount(0) gives 2; if one closing bracket
		                    								 // follows the first part, bracketCount(2) gives 1,
		                    								 // the rest of the type is parsed, and
		                    								 // bracketCount(1) brings it to 0.
		                    								 bracketCounter = bracketCount(bracketCounter);
		                                                     while (bracketCounter > 0) {
		                                                                t = Type.parseRestOfDefinitionAfter(t);
		                                                     bracketCounter = bracketCount(bracketCounter);}
		                    								 dictionary.addNewEntry(newName,t); 
		                                                     break;}		                                                    		                    	
		                    // Anything else must start a type or an expression and is parsed as a
		                    // named type definition.
		                    default                        : Parser.reportAnErrorUnless(Type.isAboutToStart() || Expression.isAboutToStart(), "This can only be a constant, type or schema"); 
		                    								 Type.parseDeclarationOfNamedType(newName); break; }
        break;}
}

/**
 * Which kind of schema is read depends only on how many came before. A later name made of pre and
 * an existing schema name, e.g. preOp once Op exists, is skipped; every other later schema is an
 * operation over the state schema.
 */
private void readInSchemaUpto(String name, Token terminator) throws ZException {
	if        (stateSchema == null) {   
	           stateSchema =               StateSchema.parseDeclaration(name,terminator);
	} else if ( initSchema == null) {
		        initSchema =                InitSchema.parseDeclaration(name,terminator);
	} else if ( name.startsWith("pre")) {
		       if (dictionary.contains(name.substring(3),SCHEMANAME))                        PreSchema.skipDeclaration(name,terminator);
		       else                                     {OperationSchema.parseDeclarationUsing              (stateSchema,name,terminator);
		}
	} else    {OperationSchema.parseDeclarationUsing              (stateSchema,name,terminator);
	}
    // The terminator matches the schema form: end of schema, right schema bracket or closing
    // square bracket.
    Parser.accept(terminator);		
}

/**
 * Reads zed clause items separated by line breaks: a bracketed given type list, a new-word
 * definition, or an initialisation line starting with an existing identifier.
 */
private void readInZedClause() throws ZException {
	Parser.accept(BEGINZED);
	do {Parser.nextTokenMustBeOneOf(OPENING_SQUARE_BRACKET,     NEWWORD,     IDENTIFIER);
		switch(Parser.nextToken()) {
			case OPENING_SQUARE_BRACKET: GivenType.parseDeclarations();
			                             break;
			case     NEWWORD           : readInDefinitionOf    (Parser.acceptedWordWithNoSuffix());
			                             break;
			case     IDENTIFIER        : axDefs.readInInitialization();
								         break;
			default                    : break;}
		// An extra separator before the end, or a doubled one, only warns; a missing separator
		// before another item also only warns and the loop goes on; anything else must be a
		// separator or the end.
		if        ( Parser.acceptedTokenWas(LINEBREAK               )) {
			       if (Parser.nextTokenIs(ENDZED            )) Parser.warnAbout("meaningless extra line break or \\also before end{zed}");
			  else if (Parser.acceptedTokenWas(LINEBREAK    )) Parser.warnAbout("more than one line break or \\also");
		}	else if (Parser.nextTokenIsOneOf(OPENING_SQUARE_BRACKET,NEWWORD,IDENTIFIER)) 
			                                                   Parser.warnAbout("missing line break or \\also ");     
		else                                                   Parser.nextTokenMustBeOneOf(LINEBREAK,ENDZED);
	} while (!  Parser.acceptedTokenWas(ENDZED));
}

void readInSpec() throws ZException {
	// Commentary before the first block is skipped, stopping at a block opener, a document or
	// class start, or end of file.
	Parser.ignoreCommentaryUpto(BEGINAXDEF, BEGINDOCUMENT, BEGINCLASS, BEGINSCHEMA, BEGINZED, ENDOFFILE);
	final Token  terminator; 
	// A document or class environment makes its end token the stop; otherwise reading runs to end
	// of file.
	if        (Parser.acceptedTokenWas(BEGINDOCUMENT)) terminator =ENDDOCUMENT; 
	else  if  (Parser.acceptedTokenWas(BEGINCLASS   ))
		       terminator   =                ENDCLASS;
	else         terminator = ENDOFFILE;
	// Inside an environment, commentary is skipped again, now also stopping at the document end.
	if        (   terminator != ENDOFFILE) Parser.ignoreCommentaryUpto(BEGINAXDEF, BEGINSCHEMA, BEGINZED, ENDDOCUMENT, ENDOFFILE);
	do {	switch  (Parser.nextToken()    ) {
		case          BEGINAXDEF : axDefs.readOneIn(); break;
		case          BEGINSCHEMA      :  Parser.accept(BEGINSCHEMA);
						 readInSchemaUpto(Schema.parseNewName(),ENDSCHEMA); break;
		case          BEGINZED         : readInZedClause(); break;
		default                        : Parser.nextTokenMustBeOneOf(BEGINAXDEF,BEGINZED,BEGINSCHEMA,terminator); }
		Parser.ignoreCommentaryUpto(BEGINAXDEF,BEGINSCHEMA,BEGINZED,terminator);
	} while                       (!Parser.nextTokenIs(terminator));
	// After a document or class ends, everything up to end of file is treated as commentary.
	if ((Parser.nextTokenIs(ENDDOCUMENT) || Parser.nextTokenIs(ENDCLASS))) Parser.ignoreCommentaryUpto(ENDOFFILE);
	// A specification with no schema at all fails here, since the first schema becomes the state
	// schema.
	Parser.reportAnErrorIf      (stateSchema == null, Limitation.NO_STATE_SCHEMA);
}              

/**
 * Reads a schema whose declaration part names the abstract state schema, a line break, then the
 * concrete state schema, followed by a predicate over both.
 */
void readInRetrieveRelation(StateSchema abs, StateSchema conc) throws ZException {
	              Parser.ignoreCommentaryUpto(BEGINSCHEMA, ENDOFFILE);
	              Parser.acceptedTokenWas(BEGINSCHEMA);
	        // The new schema becomes this Zed's state schema, replacing any earlier one.
	        stateSchema =                        new StateSchema();
	              Parser.setMeaning   (Schema.parseNewName      (), stateSchema);
	              Parser.reportAnEarlierErrorUnless     (Schema.parseNameOfExistingSchema()==abs, "This should be the name of the abstract state schema");
                          // Each named schema's variables are brought into scope so the predicate
                          // can refer to both states.
                          abs.setVariablesScope();
	              Parser.accept(LINEBREAK);
	              Parser.reportAnEarlierErrorUnless     (Schema.parseNameOfExistingSchema()==conc,"This should be the name of the concrete state schema");
                         conc.setVariablesScope();
              // Scope is closed again on the new schema once its predicate is parsed.
              stateSchema.parsePredicateUpto(ENDSCHEMA);
              stateSchema.makeVariablesOutOfScope(); 
	              Parser.ignoreCommentaryUpto(ENDOFFILE);
}

Zed() {}

/**
 * Merges an abstract and a concrete specification into one dictionary, then settles each name both
 * define.
 */
Zed(Zed abs, Zed conc) throws RefineException, ZException, 
                              ConvertionException {
	dictionary.include(                     abs .dictionary() );
	dictionary.include(                            conc.dictionary() );
	// Copied into a list so that retainAll leaves the abstract dictionary's own key set, and so
	// its map, untouched.
	final List<String> intersection = new ArrayList    <>(    abs .dictionary().allWords());
	                                  intersection.retainAll(conc.dictionary().allWords());
		
	for (String s : intersection) {
		                                                   final SyntacticElement entryA = abs .dictionaryEntryFor(s);
		                                                   final SyntacticElement entryC = conc.dictionaryEntryFor(s);
		  boolean                                                  needRenaming = true;
		  Type                                                     unified      = null;
		// A shared name is kept as is when it is one element, when the variables have compatible
		// types, or when the constants are equal, in which case only the concrete constant leaves
		// the merged order. Given, free, limit and other compatible types may be unified; anything
		// else is renamed, and two schemas abort the merge.
		if       (entryA == entryC                                   ) needRenaming = false;
		   else if    (entryA instanceof Schema   &&
		               entryC instanceof Schema                       ) throw new RefineException(" the Schema "+s+" is used in both the abstract and concrete specifications");
		   else if    (entryA instanceof Variable &&
		               entryC instanceof Variable   &&
		           ((Variable )entryA).type()
		           .isCompatibleWith(
		                   ((Variable )entryC).type())               ) needRenaming = false;
		   else if    (entryA instanceof Constant &&
		               entryC instanceof Constant   &&
		      ((Constant)entryA).isEqualTo((Constant)entryC)         ) {dictionary.removeFromOrder(entryC); needRenaming = false;}
		   else if    (entryA instanceof GivenType&&
		               entryC instanceof GivenType                   ) unified =  GivenType.combinationOf( entryA , entryC);
		   else if    (entryA instanceof   FreeType&&
		               entryC instanceof   FreeType                  ) unified =    FreeType.combinationOf( entryA , entryC);
		   else if    (entryA instanceof LimitOnSimpleType &&
		               entryC instanceof LimitOnSimpleType           ) unified =     LimitOnSimpleType.combinationOf( entryC, entryA);
		   else if    (entryA instanceof Type     &&
		               entryC instanceof Type                        ) {
		  // Compatible plain types unify only when one side has an arbitrary value, the abstract
		  // side being checked first; otherwise they fall through to renaming.
		  final Type a = (Type) entryA, c = (Type) entryC;
		  if          (a. isCompatibleWith(c)) {
			       if (a.arbitraryValueIsSet()) {unified = a; unified.makeCannonical(a.arbitraryValue());     c.           setCannonical(unified);}
			  else if (c.arbitraryValueIsSet()) {unified = c; unified.makeCannonical(c.arbitraryValue());     a.           setCannonical(unified);}
		  }                                           }
		// The unified type takes the abstract element's place in both the merged and abstract
		// orders, while the concrete element is dropped from the merged and concrete orders.
		if       (unified != null) {
			            dictionary.removeFromOrder(   entryC);
			            dictionary.replaceInOrder (entryA,   unified);
		            abs .dictionary().replaceInOrder (entryA,   unified);
		           conc .dictionary().removeFromOrder(   entryC);
		} else    if  (     needRenaming) {entryA.setArtificialIdentifier("Abstract", s);
		                                  entryC.setArtificialIdentifier("Concrete", s);
		                 dictionary.removeEntryFor                      (      s );                            } }
}              

}
