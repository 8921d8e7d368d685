/*
 * Bot behaviour script, e.g.
 *
 *   randomizeSeed CDM_INSTANCE;
 *   bot "*" [geography="eu*"] {
 *      peak = 0;
 *      variance = sin(period=RANDOM[FIXED](45,90)s, amplitude=0.9);
 *      segment "*" [groups="g1"] { weight=RANDOM[SEGMENTS](0,1); }
 *   }
 *
 * BotSetConfiguration walks the tree by token type number, so the node types are fixed in
 * imports/BotBehaviourDefinitionTree.tokens (the antlr3 lib directory).
 */
grammar BotBehaviourDefinition;

options {
    output = AST;
    ASTLabelType = CommonTree;
    tokenVocab = BotBehaviourDefinitionTree;
}

@header {
package com.soltator.monterey.network.bot.parsing;
}

@lexer::header {
package com.soltator.monterey.network.bot.parsing;
}

/** Whole script: seed commands and bot rules, applied in order. */
script
    : (command | ';')* EOF -> ^(Script command*)
    ;

/** Bot rules only. */
botBehaviourDefinitionList
    : (botBehaviourDefinition | ';')* EOF -> ^(Script botBehaviourDefinition*)
    ;

command
    : randomizeSeed
    | botBehaviourDefinition
    ;

randomizeSeed
    : 'randomizeSeed' seed -> ^(RandomizeSeedCmd seed)
    ;

seed
    : DECIMAL -> ^(Number DECIMAL)
    | CDM_INSTANCE
    | TIME
    ;

/** Settings for the bots matching the glob; the bot's own settings come before its segment rules in the tree. */
botBehaviourDefinition
    : 'bot' glob qualifications? ('{' (setting | segmentSpec | ';')* '}')?
        -> ^(BotCmd glob qualifications? ^(BotParameters setting*) segmentSpec*)
    ;

segmentSpec
    : SEGMENT glob qualifications? '{' (setting | ';')* '}'
        -> ^(BotSegmentSpec glob qualifications? ^(BotParameters setting*))
    ;

glob
    : STRING -> ^(QuotedString STRING)
    | ID
    | DECIMAL
    ;

/** e.g. [geography="eu*"] for bots, [groups="g1", name="n*"] for segments */
qualifications
    : '[' qualification (',' qualification)* ']' -> ^(BotQualificationList qualification+)
    ;

qualification
    : ID '=' glob -> ^(ID glob)
    ;

/** 'mean' is the same setting as 'rate'. */
setting
    : PEAK assignOp number -> ^(PEAK assignOp number)
    | (r=RATE | r=MEAN) assignOp number -> ^(RATE[$r] assignOp number)
    | WEIGHT assignOp number -> ^(WEIGHT assignOp number)
    | VARIANCE '='? ID varianceParameters? -> ^(VarianceMethod ID varianceParameters?)
    ;

assignOp
    : '=' | '+=' | '-=' | '*=' | '/='
    ;

varianceParameters
    : '(' (varianceParameter (',' varianceParameter)*)? ')' -> ^(BotParameters varianceParameter*)
    ;

varianceParameter
    : ID '=' parameterValue -> ^(ID parameterValue)
    ;

parameterValue
    : (number ID)=> elapsedTime
    | number
    ;

/** e.g. 60s, or 1m 30s */
elapsedTime
    : (number ID)+ -> ^(ElapsedTime (number ID)+)
    ;

number
    : DECIMAL -> ^(Number DECIMAL)
    | randomSpec
    ;

/** RANDOM[scope](lo,hi); without a scope a new value is drawn each time. */
randomSpec
    : RANDOM randomScope '(' number ',' number ')' -> ^(RandomSpec randomScope number number)
    ;

randomScope
    : '[' randomScopeName ']' -> ^(RndPerScopeSpec randomScopeName)
    | -> ^(RndPerScopeSpec RV["rv"])
    ;

randomScopeName
    : RV
    | INSTANCE
    | SEGMENT
    | CDM
    | t='SEGMENTS' -> SEGMENT[$t]
    | t='FIXED' -> CDM[$t]
    ;

PEAK : 'peak' ;
RATE : 'rate' ;
MEAN : 'mean' ;
VARIANCE : 'variance' ;
WEIGHT : 'weight' ;
RANDOM : 'RANDOM' ;
CDM_INSTANCE : 'CDM_INSTANCE' ;
TIME : 'TIME' ;
RV : 'rv' ;
INSTANCE : 'instance' ;
SEGMENT : 'segment' ;
CDM : 'cdm' ;

ID
    : ('a'..'z' | 'A'..'Z' | '_') ('a'..'z' | 'A'..'Z' | '_' | '0'..'9' | '.')*
    ;

DECIMAL
    : '-'? DIGITS ('.' DIGITS?)? EXPONENT?
    | '-'? '.' DIGITS EXPONENT?
    ;

fragment DIGITS
    : ('0'..'9')+
    ;

fragment EXPONENT
    : ('e' | 'E') ('+' | '-')? DIGITS
    ;

/** Java-style quoted string; the quotes and escapes stay in the token text. */
STRING
    : '"' ('\\' . | ~('\\' | '"'))* '"'
    ;

WS
    : (' ' | '\t' | '\r' | '\n')+ { $channel = HIDDEN; }
    ;
