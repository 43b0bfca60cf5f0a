/*
 * Defines every token a Z LaTeX specification can yield, each holding its Z text and, for some,
 * the text to emit for SAL. Four read-only tables are built once when the enum initializes, and
 * they turn what is read into tokens. One covers plain one-character symbols. Two cover tagged
 * characters and words (for '{' the tagged table gives OPENSET, whose Z text is "\\{"). The last
 * covers environment names used with begin and end. Each lookup returns UNKNOWN rather than null
 * on a miss. For output, inSAL picks the spelling, noSpaceBefore and noSpaceAfter govern spacing,
 * and isSALReservedWord flags tokens that clash with SAL keywords.
 */
package ralrelor;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

enum Token
{
	/**
	 * A single argument sets only the Z text, and two set the Z and SAL text. A null first
	 * argument marks a SAL-only spelling such as APPEND. No argument leaves both null, so inSAL
	 * falls back to the constant's name, e.g. "BEGIN".
	 */
	ALWAYS("\\always"),
	AND("\\land","AND"),
	APPEND(null,"append"),
	AWORD("****Morwenna has made a mistake****"),
	BAR("|"),
	BEGIN(),
	BEGINAXDEF("\\begin{axdef}"),
	BEGINCLASS("\\begin{class}"),
	BEGINDOCUMENT("\\begin{document}"),
	BEGINSCHEMA("\\begin{schema}"),
	BEGINZED("\\begin{zed}"),
	BIJECTION("\\bij","bijective?"),
	BOOLEAN("\\bool"),
	BOTTOM(null,"bottom"),
	CIRCULAR("\\circ"),
	CLOSESET("\\}"),
	CLOSING_CURLY_BRACKET("}"),
	CLOSING_ROUND_BRACKET(")"),
	CLOSING_SQUARE_BRACKET("]"),
	COLON(":"),
	COMMA(","),
	COMPOSITION("\\comp","compose"),
	CONCATENATION("\\cat","concat"),
	/**
	 * Constants like this one, ENDOFFILE and UNKNOWN hold a readable phrase instead of a symbol,
	 * and inWords returns that phrase unchanged.
	 */
	CONSTANTNAME("word that identifies a Constant"),
	CONTAINS(null,"contains?"),
	CONTEXT(),
	CONVERT(null,"convert"),
	CROSS("\\cross"),
	DATATYPE(),
	DEFINITION(),
	DELTA("\\Delta"),
	DIFFERENCE("\\setminus","difference"),
	DISTRIBUTED_INTERSECTION("\\dint","generalIntersection"),
	DISTRIBUTED_UNION("\\duni","generalUnion"),
	DIV("\\div","DIV"),
	DOMAIN("\\dom","domain"),
	DOT("\\spot","."),
	DOMRES("\\dres","domainRestrict"),
	DOMSUB("\\ndres","domainSubtract"),
	ELIPSE(null,".."),
	ELSE(),
	EMPTY(null,"empty "),
	EMPTYSEQUENCE("\\emptyseq"),
	EMPTYSET("\\emptyset"),
	END(),
	ENDAXDEF("\\end{axdef}"),
	ENDCLASS("\\end{class}"),
	ENDDOCUMENT("\\end{document}"),
	ENDOFFILE("the end of the file"),
	ENDSCHEMA("\\end{schema}"),
	ENDZED("\\end{zed}"),
	EQUALS("="),
	EVENTUALLY("\\eventually"),
	EXCLAMATION(null,"!"),
	EXISTS("\\exists","EXISTS"),
	EXTRACT("\\ires","extract"),
	FALSE("false","FALSE"),
	FILTER("\\filter","filter"),
	FIRST("\\first or first"),
	FORALL("\\forall","FORALL"),
	FRONT("\\front","front"),
	/**
	 * The three formatting kinds carry the same text, so only the constant itself tells them
	 * apart.
	 */
	FORMATTING("formatting"),
	FORMATTINGFOLLOWEDBYBRACKETS("formatting"),
	FORMATTINGUSINGBRACKETS("formatting"),
	FREEDEF("::="),
	FULL("full"),
	FUNCTION(null,"->"),
	FUNIDENTITY(),
	FUNINVERSE(),
	FUNCOMPOSE(),
	GE("\\geq",">="),
	GT(">"),
	GUARDED_BY(null,"-->"),
	HASH("\\#"),
	HEAD("\\head","head"),
	IDENTIFIER("identifier"),
	IDENTITY("\\id","identity"),
	IMAGE(null,"image"),
	IMAGE_START("\\limg"),
	IMAGE_END("\\rimg"),
	IMPLIES("\\implies","=>"),
	IN(),
	/**
	 * INDEX_POINT shares "." with DOT's SAL text, and MONADIC_MINUS shares "-" with MINUS;
	 * symbol('-') returns MINUS and never MONADIC_MINUS.
	 */
	INDEX_POINT("."),
	INITIALIZATION(),
	INJECTIVE("\\pinj","injective?"),
	INPUT(),
	INSERT(null,"insert"),
	INTERSECTION("\\cap","intersection"),
	INVERSE("\\inv","inverse"),
	INTEGER("\\num"),
	ISEQUENCE("\\iseq"),
	ISEQUENCE_NOT_EMPTY("\\iseq_1"),
	ISNT("\\lnot","NOT"),
	LAST("\\last","last"),
	LE("\\leq","<="),
	LET(),
	LEFTFREE("\\ldata"),
	LEFTSCHEMA("\\lsch"),
	LEFTSEQ("\\langle"),
	LINEBREAK("line break"),
	LT("<"),
	MAPS_TO("\\mapsto"),
	MAX("\\max","setmax?"),
	MEANS("=="),
	MEMBER("\\in"),
	MIN("\\min","setmin?"),
	MINUS("-"),
	MOD("\\mod","MOD"),
	MODULE(),
	MONADIC_MINUS("-"),
	NATURAL("\\nat"),
	NATURALFROM1("\\nat_1"),
	NEQ("\\neq","/="),
	NEWWORD("new identifier"),
	NEXT("\\atnext"),
	NOT_IMPLEMENTED_REAL("Real"),
	NOT_IMPLEMENTED_PIPE("\\pipe"),
	NOTEMPTY(null,"notEmpty?"),
	NOTMEMB("\\notin"),
	OPENING_CURLY_BRACKET("{"),
	OPENING_ROUND_BRACKET("("),
	OPENING_SQUARE_BRACKET("["),
	OPENSET("\\{"),
	OR("\\lor","OR"),
	OVERRIDE("\\oplus","override"),
	PARTIAL_FUNCTION("\\pfun","partial?"),
	PARTIAL_SURJECTION("\\psurj","surjective?"),
	PLUS("+"),
	POWER("\\power"),
	PROPER_SUBSET(null,"properSubset?"),
	RANGE("\\ran","range"),
	RANRES("\\rres","rangeRestrict"),
	RANSUB("\\nrres","rangeSubtract"),
	REFLEXIVE_TRAN_CLOSURE("\\Star","reflexiveTransitiveClosure"),
	RELATION("\\rel"),
	RELCLOSURE(),
	RELCOMPOSE(),
	RELIDENTITY(),
	REMOVE(null,"remove"),
	RIGHTFREE("\\rdata"),
	RIGHTSCHEMA("\\rsch"),
	RIGHTSEQ("\\rangle"),
	SAL_RESERVED_WORD("word that is reserved in SAL"),
	SCHEMANAME("word that identifies a Schema"),
	SECOND("\\second or second"),
	SEMICOLON(";"),
	SEQUENCE("\\seq","Sequence"),
	SEQUENCE_NOT_EMPTY("\\seq_1"),
	SET(null,"Set"),
	SETMAX(),
	SINGLETON(null,"singleton"),
	SIZE(null,"size?"),
	SOMENUMBER("number"),
	SUBSET("\\subset"),
	SUBSETEQ("\\subseteq","subset?"),
	SUPSET("\\supset"),
	SUPSETEQ("\\supseteq"),
	TAIL("\\tail","tail"),
	TOTAL_FUNCTION("\\fun","total?"),
	TOTAL_INJECTIVE("\\inj","totalInjective?"),
	TOTAL_SURJECTIVE("\\tsur","totalSurjective?"),
	TOTALFUNCTION(),
	TRANSITION(),
	TRANSITIVE_CLOSURE("\\plus","transitiveClosure"),
	TRUE("true","TRUE"),
	TYPE(),
	TYPE_NAME("word that identifies a Type"),
	UNION("\\cup","union"),
	UNKNOWN("character which does not occur in Z"),
	UPTO("\\upto"),
	VALID(null,"valid?"),
	WHERE("\\where"),
	XI("\\Xi");

	/**
	 * Returns the Z text, which is null for constants built with no argument or with a null first
	 * argument, e.g. BEGIN or APPEND.
	 */
	String inWords(){return fromZed;}

	Token(String zed)
	{
		fromZed=zed;
	}

	Token(String zed,String sal)
	{
		fromZed=zed;
		toSAL=sal;
	}

	Token()
	{
	}

	/**
	 * These initializers run before each constructor body, so they do not overwrite what the
	 * constructors assign; a constant given only Z text keeps toSAL null.
	 */
	private String fromZed=null;
	private String toSAL=null;

	/**
	 * Single characters that are tokens on their own. Some characters mean something else in the
	 * tagged table: '[' is OPENING_SQUARE_BRACKET here but BEGINZED there, and '{' is
	 * OPENING_CURLY_BRACKET here but OPENSET there.
	 */
	private static Map<Character,Token> allTokenSymbols()
	{
		Map<Character,Token> result=new HashMap<Character,Token>(14);
		result.put('|',BAR);
		result.put(',',COMMA);
		result.put(':',COLON);
		result.put(')',CLOSING_ROUND_BRACKET);
		result.put(']',CLOSING_SQUARE_BRACKET);
		result.put('>',GT);
		result.put('{',OPENING_CURLY_BRACKET);
		result.put('<',LT);
		result.put('-',MINUS);
		result.put('(',OPENING_ROUND_BRACKET);
		result.put('[',OPENING_SQUARE_BRACKET);
		result.put('+',PLUS);
		result.put('}',CLOSING_CURLY_BRACKET);
		result.put(';',SEMICOLON);
		return Collections.unmodifiableMap(result);
	}

	/**
	 * Enum constants are created before these static fields, so the builder methods can refer to
	 * them. The returned maps are unmodifiable, so any put on them throws
	 * UnsupportedOperationException.
	 */
	private static final Map<Character,Token> TOKENS_FOR_SYMBOLS=allTokenSymbols();

	/**
	 * Unlisted characters such as '*' or a letter give UNKNOWN, so the result is never null.
	 */
	public static Token symbol(char c) throws ZException
	{
		if(TOKENS_FOR_SYMBOLS.containsKey(c))
			return TOKENS_FOR_SYMBOLS.get(c);
		else
			return UNKNOWN;
	}

	/**
	 * Characters that form a token when tagged: '\\' gives LINEBREAK, '~' gives INVERSE and '@'
	 * gives DOT, while '#', '{' and '}' match the backslash forms in HASH, OPENSET and CLOSESET.
	 */
	private static Map<Character,Token> allTaggedSymbols()
	{
		Map<Character,Token> result=new HashMap<Character,Token>(7);
		result.put('#',HASH);
		result.put('[',BEGINZED);
		result.put(']',ENDZED);
		result.put('{',OPENSET);
		result.put('}',CLOSESET);
		result.put('\\',LINEBREAK);
		result.put('~',INVERSE);
		result.put('@',DOT);
		return Collections.unmodifiableMap(result);
	}

	private static final Map<Character,Token> TAGGED_SYMBOLS=allTaggedSymbols();

	public static Token taggedSymbol(char c) throws ZException
	{
		if(TAGGED_SYMBOLS.containsKey(c))
			return TAGGED_SYMBOLS.get(c);
		else
			return UNKNOWN;
	}

	/**
	 * Tagged words are matched exactly and case-sensitively, so "Delta" is listed but "delta"
	 * gives UNKNOWN. Many aliases share one token: "exi" and "exists" both give EXISTS, and "iff"
	 * and "Leftrightarrow" both give EQUALS. Layout commands such as "section" or "title" map to a
	 * formatting kind rather than UNKNOWN.
	 */
	private static Map<String,Token> allTaggedWords()
	{
		Map<String,Token> result=new HashMap<String,Token>(191);
		result.put("all",FORALL);
		result.put("also",LINEBREAK);
		result.put("always",ALWAYS);
		result.put("and",AND);
		result.put("atnext",NEXT);
		result.put("author",FORMATTINGFOLLOWEDBYBRACKETS);
		result.put("backslash",DIFFERENCE);
		result.put("bbar",BAR);
		result.put("bf",FORMATTING);
		result.put("bibitem",FORMATTINGFOLLOWEDBYBRACKETS);
		result.put("bibliography",FORMATTINGFOLLOWEDBYBRACKETS);
		result.put("bibliographystyle",FORMATTINGFOLLOWEDBYBRACKETS);
		result.put("bigcap",DISTRIBUTED_INTERSECTION);
		result.put("bigcup",DISTRIBUTED_UNION);
		result.put("bij",BIJECTION);
		result.put("bool",BOOLEAN);
		result.put("bullet",DOT);
		result.put("cap",INTERSECTION);
		result.put("cat",CONCATENATION);
		result.put("cbar",BAR);
		result.put("circ",CIRCULAR);
		result.put("cite",FORMATTING);
		result.put("comp",COMPOSITION);
		result.put("cross",CROSS);
		result.put("cup",UNION);
		result.put("date",FORMATTINGFOLLOWEDBYBRACKETS);
		result.put("ddef",FREEDEF);
		result.put("defs",MEANS);
		result.put("Delta",DELTA);
		result.put("div",DIV);
		result.put("dint",DISTRIBUTED_INTERSECTION);
		result.put("dinter",DISTRIBUTED_INTERSECTION);
		result.put("documentclass",FORMATTINGFOLLOWEDBYBRACKETS);
		result.put("documentstyle",FORMATTINGFOLLOWEDBYBRACKETS);
		result.put("dom",DOMAIN);
		result.put("dot",DOT);
		result.put("dots",FORMATTING);
		result.put("dres",DOMRES);
		result.put("dsub",DOMSUB);
		result.put("duni",DISTRIBUTED_UNION);
		result.put("dunion",DISTRIBUTED_UNION);
		result.put("em",FORMATTING);
		result.put("emph",FORMATTINGFOLLOWEDBYBRACKETS);
		result.put("emptyseq",EMPTYSEQUENCE);
		result.put("emptyset",EMPTYSET);
		result.put("eq",EQUALS);
		result.put("equiv",XI);
		result.put("eventually",EVENTUALLY);
		result.put("exi",EXISTS);
		result.put("exists",EXISTS);
		result.put("expon",NOT_IMPLEMENTED_REAL);
		result.put("false",FALSE);
		result.put("fcmp",COMPOSITION);
		result.put("filter",FILTER);
		result.put("first",FIRST);
		result.put("finset",POWER);
		result.put("footnote",FORMATTING);
		result.put("forall",FORALL);
		result.put("fovr",OVERRIDE);
		result.put("front",FRONT);
		result.put("fset",POWER);
		result.put("fun",TOTAL_FUNCTION);
		result.put("geq",GE);
		result.put("geqslant",GE);
		result.put("head",HEAD);
		result.put("id",IDENTITY);
		result.put("iff",EQUALS);
		result.put("imp",IMPLIES);
		result.put("implies",IMPLIES);
		result.put("in",MEMBER);
		result.put("inj",TOTAL_INJECTIVE);
		result.put("institute",FORMATTINGFOLLOWEDBYBRACKETS);
		result.put("int",INTERSECTION);
		result.put("integer",INTEGER);
		result.put("inter",INTERSECTION);
		result.put("inv",INVERSE);
		result.put("ires",EXTRACT);
		result.put("iseq",ISEQUENCE);
		result.put("iseq_1",ISEQUENCE_NOT_EMPTY);
		result.put("iseqone",ISEQUENCE_NOT_EMPTY);
		result.put("it",FORMATTING);
		result.put("label",FORMATTING);
		result.put("land",AND);
		result.put("lang",LEFTFREE);
		result.put("langle",LEFTSEQ);
		result.put("last",LAST);
		result.put("ldata",LEFTFREE);
		result.put("ldots",FORMATTING);
		result.put("leq",LE);
		result.put("leqslant",LE);
		result.put("Leftrightarrow",EQUALS);
		result.put("limg",IMAGE_START);
		result.put("lnot",ISNT);
		result.put("lor",OR);
		result.put("lsch",LEFTSCHEMA);
		result.put("lseq",LEFTSEQ);
		result.put("M",FORMATTING);
		result.put("maketitle",FORMATTING);
		result.put("map",MAPS_TO);
		result.put("mapjava",MAPS_TO);
		result.put("mapsto",MAPS_TO);
		result.put("max",MAX);
		result.put("mathit",FORMATTINGUSINGBRACKETS);
		result.put("mem",MEMBER);
		result.put("min",MIN);
		result.put("mod",MOD);
		result.put("nat",NATURAL);
		result.put("nat_1",NATURALFROM1);
		result.put("nat_+",NATURALFROM1);
		result.put("natone",NATURALFROM1);
		result.put("ndres",DOMSUB);
		result.put("neg",ISNT);
		result.put("negate",MINUS);
		result.put("nem",NOTMEMB);
		result.put("neq",NEQ);
		result.put("newblock",FORMATTING);
		result.put("nextside",FORMATTING);
		result.put("nmem",NOTMEMB);
		result.put("not",ISNT);
		result.put("notin",NOTMEMB);
		result.put("nrres",RANSUB);
		result.put("nplus",NATURALFROM1);
		result.put("num",INTEGER);
		result.put("O",FORMATTING);
		result.put("oplus",OVERRIDE);
		result.put("or",OR);
		result.put("pfun",PARTIAL_FUNCTION);
		result.put("pinj",INJECTIVE);
		result.put("pipe",NOT_IMPLEMENTED_PIPE);
		result.put("plus",TRANSITIVE_CLOSURE);
		result.put("power",POWER);
		result.put("prod",CROSS);
		result.put("pset",POWER);
		result.put("psubs",SUBSET);
		result.put("psur",PARTIAL_SURJECTION);
		result.put("psurj",PARTIAL_SURJECTION);
		result.put("psups",SUPSET);
		result.put("quad",FORMATTING);
		result.put("ran",RANGE);
		result.put("rang",RIGHTFREE);
		result.put("rangle",RIGHTSEQ);
		result.put("rdata",RIGHTFREE);
		result.put("ref",FORMATTING);
		result.put("real",NOT_IMPLEMENTED_REAL);
		result.put("rel",RELATION);
		result.put("rimg",IMAGE_END);
		result.put("rres",RANRES);
		result.put("rsch",RIGHTSCHEMA);
		result.put("rseq",RIGHTSEQ);
		result.put("sdef",MEANS);
		result.put("second",SECOND);
		result.put("section",FORMATTING);
		result.put("setlength",FORMATTINGFOLLOWEDBYBRACKETS);
		result.put("setminus",DIFFERENCE);
		result.put("seq",SEQUENCE);
		result.put("seq_1",SEQUENCE_NOT_EMPTY);
		result.put("seqone",SEQUENCE_NOT_EMPTY);
		result.put("size",HASH);
		result.put("spot",DOT);
		result.put("ST",WHERE);
		result.put("star",REFLEXIVE_TRAN_CLOSURE);
		result.put("subs",SUBSETEQ);
		result.put("subsection",FORMATTING);
		result.put("subset",SUBSET);
		result.put("subseteq",SUBSETEQ);
		result.put("surj",TOTAL_SURJECTIVE);
		result.put("sups",SUPSETEQ);
		result.put("supset",SUPSET);
		result.put("supseteq",SUPSETEQ);
		result.put("t1",FORMATTING);
		result.put("t2",FORMATTING);
		result.put("t3",FORMATTING);
		result.put("tail",TAIL);
		result.put("tfun",TOTAL_FUNCTION);
		result.put("tinj",TOTAL_INJECTIVE);
		result.put("tsur",TOTAL_SURJECTIVE);
		result.put("times",CROSS);
		result.put("title",FORMATTINGFOLLOWEDBYBRACKETS);
		result.put("true",TRUE);
		result.put("upto",UPTO);
		result.put("uni",UNION);
		result.put("union",UNION);
		result.put("usepackage",FORMATTINGFOLLOWEDBYBRACKETS);
		result.put("varemptyset",EMPTYSET);
		result.put("vee",OR);
		result.put("wedge",AND);
		result.put("where",WHERE);
		result.put("Xi",XI);
		result.put("zbar",BAR);
		result.put("zhide",DIFFERENCE);
		result.put("zovr",OVERRIDE);
		return Collections.unmodifiableMap(result);
	}

	private static final Map<String,Token> TAGGED_WORDS=allTaggedWords();

	/**
	 * A word missing from the table gives UNKNOWN. Nothing is trimmed, so "forall " with a
	 * trailing space misses.
	 */
	public static Token taggedWord(String w) throws ZException
	{
		if(TAGGED_WORDS.containsKey(w))
			return TAGGED_WORDS.get(w);
		else
			return UNKNOWN;
	}

	/**
	 * Environment names mapped to their opening token. "op" and "schema" both give BEGINSCHEMA,
	 * "displaymath" and "zed" both give BEGINZED, and layout environments map to a formatting
	 * kind.
	 */
	private static Map<String,Token> allBracketedWords()
	{
		Map<String,Token> result=new HashMap<String,Token>();
		result.put("abstract",FORMATTING);
		result.put("axdef",BEGINAXDEF);
		result.put("displaymath",BEGINZED);
		result.put("class",BEGINCLASS);
		result.put("document",BEGINDOCUMENT);
		result.put("op",BEGINSCHEMA);
		result.put("quote",FORMATTING);
		result.put("schema",BEGINSCHEMA);
		result.put("zed",BEGINZED);
		result.put("sidebyside",FORMATTING);
		result.put("thebibliography",FORMATTINGFOLLOWEDBYBRACKETS);
		return Collections.unmodifiableMap(result);
	}

	private static final Map<String,Token> BRACKETED_TAGS=allBracketedWords();

	public static Token beginBracketedWord(String word) throws ZException
	{
		if(BRACKETED_TAGS.containsKey(word))
			return BRACKETED_TAGS.get(word);
		else
			return UNKNOWN;
	}

	/**
	 * Reuses the opening table and derives the closing token by name. For example, "axdef" gives
	 * BEGINAXDEF, whose name becomes "ENDAXDEF", so ENDAXDEF is returned. A non-BEGIN entry such
	 * as "quote" returns the same FORMATTING token for begin and end. Every BEGINxxx token in the
	 * table needs a matching ENDxxx constant, or Enum.valueOf throws IllegalArgumentException.
	 */
	public static Token endBracketedWord(String word) throws ZException
	{
		if(BRACKETED_TAGS.containsKey(word))
		{
			Token t=BRACKETED_TAGS.get(word);
			// A BEGINxxx token is paired with the ENDxxx token of the same suffix
			if(t.toString().contains("BEGIN"))
				return Enum.valueOf(Token.class,t.toString().replace("BEGIN","END"));
			else
				return t;
		}
		else
			return UNKNOWN;
	}

	/**
	 * Tokens that attach directly to the text before them, e.g. a comma or a closing bracket.
	 */
	private static final EnumSet<Token> SYMBOLS_WITHOUT_A_SPACE_BEFORE=EnumSet.of(
			CLOSING_CURLY_BRACKET,CLOSING_ROUND_BRACKET,CLOSING_SQUARE_BRACKET,COMMA,DOT,ELIPSE,SEMICOLON);

	boolean noSpaceBefore()
	{
		return SYMBOLS_WITHOUT_A_SPACE_BEFORE.contains(this);
	}

	private static final EnumSet<Token> SYMBOLS_WITHOUT_A_SPACE_AFTER=EnumSet.of(DOT,ELIPSE,OPENING_CURLY_BRACKET,
			OPENING_ROUND_BRACKET,OPENING_SQUARE_BRACKET);

	/**
	 * True for opening brackets, DOT and ELIPSE, and also for any token in
	 * Contexts.FUNCTIONS_WITH_PARAMETERS. DOT and ELIPSE are in the before set too, so they join
	 * on both sides.
	 */
	boolean noSpaceAfter()
	{
		return SYMBOLS_WITHOUT_A_SPACE_AFTER.contains(this)||Contexts.FUNCTIONS_WITH_PARAMETERS.contains(this);
	}

	/**
	 * Tries the SAL text first, then the Z text, then the constant's name. AND gives "AND", GT has
	 * no SAL text and gives ">", and BEGIN has neither and gives "BEGIN".
	 */
	String inSAL()
	{
		if(toSAL!=null)return toSAL;
		if(fromZed!=null)return fromZed;
		return this.name();
	}

	/**
	 * Twelve of these constants, like BEGIN or CONTEXT, have no text, so inSAL yields their bare
	 * name.
	 */
	private static final EnumSet<Token> reservedInSAL=EnumSet.of(AND,BEGIN,BOOLEAN,CONTEXT,DATATYPE,DEFINITION,
			DIV,ELSE,END,EXISTS,FALSE,FORALL,IN,INITIALIZATION,INPUT,INTEGER,MOD,MODULE,NATURAL,OR,TRANSITION,TRUE,
			TYPE);

	/**
	 * The test is on the constant itself, not on any string it spells.
	 */
	boolean isSALReservedWord()
	{
		return reservedInSAL.contains(this);
	}
}
