// The logical-types language: scripts that declare a namespace and create, alias, reference and
// register types, with struct fields, constraints and type expressions.
grammar LogicalTypes;

options { caseInsensitive = true; }

script
    : ( declareNamespaceStmt | typeAliasStmt | typeRefStmt | createTypeStmt | registerTypeStmt )* EOF
    ;

declareNamespaceStmt
    : DECLARE NAMESPACE qualifiedName ';'
    ;

typeAliasStmt
    : TYPE qualifiedName '=' typeExpr commentClause? ';'
    ;

typeRefStmt
    : USE TYPE qualifiedName ( AS identifier )? ';'
    ;

createTypeStmt
    : CREATE TYPE qualifiedName ( '(' structBody ')' | AS typeExpr ) commentClause? withClause? ';'
    ;

registerTypeStmt
    : REGISTER TYPE qualifiedName ( AS stringLiteral )? withClause? ';'
    ;

structBody
    : structBodyItem ( ',' structBodyItem )*
    ;

structBodyItem
    : fieldDef
    | tableConstraint
    ;

fieldDef
    : fieldName typeExpr nullability? defaultClause? commentClause? tagsClause? withClause? columnConstraint*
    ;

fieldName
    : identifier
    ;

nullability
    : NOT NULL
    | NULL
    ;

defaultClause
    : DEFAULT literal
    ;

commentClause
    : COMMENT stringLiteral
    ;

tagsClause
    : TAGS '(' stringLiteral ( ',' stringLiteral )* ')'
    ;

withClause
    : WITH '(' withProperty ( ',' withProperty )* ')'
    ;

withProperty
    : ( qualifiedName | stringLiteral ) '=' literal
    ;

columnConstraint
    : ( CONSTRAINT identifier )? checkClause
    ;

tableConstraint
    : ( CONSTRAINT identifier )? checkClause
    ;

checkClause
    : CHECK '(' check_expr ')' messageClause?
    ;

messageClause
    : MESSAGE stringLiteral
    ;

check_expr
    : check_expr_or
    ;

check_expr_or
    : check_expr_and ( OR check_expr_and )*
    ;

check_expr_and
    : check_expr_not ( AND check_expr_not )*
    ;

check_expr_not
    : NOT check_expr_not                                                       # CheckExprNot
    | check_expr_isnull                                                        # CheckExprNotPass
    ;

check_expr_isnull
    : check_expr_compare ( IS NOT? NULL )?
    ;

check_expr_compare
    : check_expr_between ( ( '=' | '==' | '<>' | '!=' | '<' | '<=' | '>' | '>=' ) check_expr_between )?
    ;

check_expr_between
    : check_expr_in ( NOT? BETWEEN check_expr_in AND check_expr_in )?
    ;

check_expr_in
    : check_expr_like ( NOT? IN in_target )?
    ;

in_target
    : '(' check_expr_list ')'                                                  # InTargetParenList
    | check_expr_like                                                          # InTargetExpr
    ;

check_expr_like
    : check_expr_add ( NOT? LIKE check_expr_add escape_clause? )?
    ;

escape_clause
    : ESCAPE stringLiteral
    ;

check_expr_add
    : check_expr_mul ( ( '+' | '-' | '||' ) check_expr_mul )*
    ;

check_expr_mul
    : check_expr_unary_sign ( ( '*' | '/' | '%' ) check_expr_unary_sign )*
    ;

check_expr_unary_sign
    : ( '+' | '-' ) check_expr_unary_sign
    | check_primary
    ;

check_primary
    : func_expr                                                                # CheckFunc
    | columnref                                                                # CheckColumnRef
    | literal                                                                  # CheckLiteral
    | '(' check_expr ')'                                                       # CheckParen
    | case_expr                                                                # CheckCase
    ;

func_expr
    : func_builtin
    | func_application
    ;

func_application
    : qualifiedName '(' check_expr_list? ')'
    ;

func_builtin
    : CAST '(' check_expr AS castType ')'                                      # FuncCast
    | EXTRACT '(' identifier FROM check_expr ')'                               # FuncExtract
    | SUBSTRING '(' check_expr FROM check_expr ( FOR check_expr )? ')'         # FuncSubstringFromFor
    | SUBSTRING '(' check_expr ',' check_expr ( ',' check_expr )? ')'          # FuncSubstringCommas
    | POSITION '(' check_expr_add IN check_expr ')'                            # FuncPosition
    | TRIM '(' ( ( BOTH | LEADING | TRAILING )? check_expr_add? FROM )? check_expr ')'   # FuncTrim
    | CURRENT_TIMESTAMP ( '(' ')' )?                                           # FuncCurrentTimestamp
    | VARIANT_GET '(' check_expr ',' stringLiteral ( ',' castType )? ')'       # FuncVariantGet
    | TRY_VARIANT_GET '(' check_expr ',' stringLiteral ( ',' castType )? ')'   # FuncTryVariantGet
    ;

castType
    : typeExpr
    ;

case_expr
    : CASE check_expr? when_clause+ ( ELSE check_expr )? END
    ;

when_clause
    : WHEN check_expr THEN check_expr
    ;

columnref
    : colid indirection?
    ;

colid
    : identifier
    ;

indirection
    : indirection_el+
    ;

indirection_el
    : '.' colid
    | '[' check_expr ']'
    ;

check_expr_list
    : check_expr ( ',' check_expr )*
    ;

enumBody
    : '(' enumValue ( ',' enumValue )* ')'
    ;

enumValue
    : identifier
    | stringLiteral
    ;

typeExpr
    : ARRAY '<' typeExpr '>'                                                   # PrefixArray
    | MULTISET '<' typeExpr '>'                                                # PrefixMultiset
    | primitiveType                                                            # PrimitiveTypeExpr
    | variantType                                                              # VariantTypeExpr
    | rowType                                                                  # RowTypeExpr
    | unionType                                                                # UnionTypeExpr
    | mapType                                                                  # MapTypeExpr
    | ENUM enumBody                                                            # EnumTypeExpr
    | qualifiedName                                                            # QualifiedNameExpr
    | typeExpr ARRAY                                                           # PostfixArray
    | typeExpr MULTISET                                                        # PostfixMultiset
    ;

primitiveType
    : BOOLEAN | TINYINT | SMALLINT | INT | INTEGER | BIGINT | FLOAT | DOUBLE
    | DECIMAL ( '(' intLiteral ( ',' intLiteral )? ')' )?
    | CHAR ( '(' intLiteral ')' )?
    | VARCHAR ( '(' intLiteral ')' )?
    | STRING | BYTES | BINARY ( '(' intLiteral ')' )? | DATE | UUID
    | TIME ( '(' intLiteral ')' )?
    | TIMESTAMP ( '(' intLiteral ')' )? ( WITH LOCAL TIME ZONE )?
    ;

variantType
    : VARIANT
    ;

rowType
    : ROW '<' structBody '>'
    ;

unionType
    : UNION '<' unionBranch ( ',' unionBranch )* '>'
    ;

unionBranch
    : ( identifier ':' )? typeExpr
    ;

mapType
    : MAP '<' typeExpr ',' typeExpr '>'
    ;

qualifiedName
    : identifier ( '.' identifier )*
    ;

literal
    : intLiteral
    | decimalLiteral
    | doubleLiteral
    | stringLiteral
    | bytesLiteral
    | boolLiteral
    | NULL
    ;

intLiteral
    : '-'? INTEGER_VALUE
    ;

decimalLiteral
    : '-'? DECIMAL_VALUE
    ;

doubleLiteral
    : '-'? DOUBLE_VALUE
    ;

stringLiteral
    : STRING_VALUE
    ;

bytesLiteral
    : BYTES_VALUE
    ;

boolLiteral
    : TRUE
    | FALSE
    ;

identifier
    : IDENTIFIER
    | QUOTED_IDENTIFIER
    | nonReservedKeyword
    ;

nonReservedKeyword
    : NAMESPACE | TYPE | USE | REGISTER | COMMENT | TAGS | MESSAGE | EXTRACT | POSITION | TRIM
    | ESCAPE | BOTH | LEADING | TRAILING | LOCAL | ZONE | DATE | TIME | TIMESTAMP | UUID | BYTES | STRING
    ;

AND : 'AND';
ARRAY : 'ARRAY';
AS : 'AS';
BETWEEN : 'BETWEEN';
BIGINT : 'BIGINT';
BINARY : 'BINARY';
BOOLEAN : 'BOOLEAN';
BOTH : 'BOTH';
BYTES : 'BYTES';
CASE : 'CASE';
CAST : 'CAST';
CHAR : 'CHAR';
CHECK : 'CHECK';
COMMENT : 'COMMENT';
CONSTRAINT : 'CONSTRAINT';
CREATE : 'CREATE';
CURRENT_TIMESTAMP : 'CURRENT_TIMESTAMP';
DATE : 'DATE';
DECIMAL : 'DECIMAL';
DECLARE : 'DECLARE';
DEFAULT : 'DEFAULT';
DOUBLE : 'DOUBLE';
ELSE : 'ELSE';
END : 'END';
ENUM : 'ENUM';
ESCAPE : 'ESCAPE';
EXTRACT : 'EXTRACT';
FALSE : 'FALSE';
FLOAT : 'FLOAT';
FOR : 'FOR';
FROM : 'FROM';
IN : 'IN';
INT : 'INT';
INTEGER : 'INTEGER';
IS : 'IS';
LEADING : 'LEADING';
LIKE : 'LIKE';
LOCAL : 'LOCAL';
MAP : 'MAP';
MESSAGE : 'MESSAGE';
MULTISET : 'MULTISET';
NAMESPACE : 'NAMESPACE';
NOT : 'NOT';
NULL : 'NULL';
OR : 'OR';
POSITION : 'POSITION';
REGISTER : 'REGISTER';
ROW : 'ROW';
SMALLINT : 'SMALLINT';
STRING : 'STRING';
SUBSTRING : 'SUBSTRING';
TAGS : 'TAGS';
THEN : 'THEN';
TIME : 'TIME';
TIMESTAMP : 'TIMESTAMP';
TINYINT : 'TINYINT';
TRAILING : 'TRAILING';
TRIM : 'TRIM';
TRUE : 'TRUE';
TRY_VARIANT_GET : 'TRY_VARIANT_GET';
TYPE : 'TYPE';
UNION : 'UNION';
USE : 'USE';
UUID : 'UUID';
VARCHAR : 'VARCHAR';
VARIANT : 'VARIANT';
VARIANT_GET : 'VARIANT_GET';
WHEN : 'WHEN';
WITH : 'WITH';
ZONE : 'ZONE';

INTEGER_VALUE : DIGIT+;
DECIMAL_VALUE : DIGIT+ '.' DIGIT* | '.' DIGIT+;
DOUBLE_VALUE : ( DIGIT+ ( '.' DIGIT* )? | '.' DIGIT+ ) 'E' [+-]? DIGIT+;
STRING_VALUE : '\'' ( ~'\'' | '\'\'' )* '\'';
BYTES_VALUE : 'X\'' [0-9A-F]* '\'';
IDENTIFIER : [A-Z_] [A-Z_0-9]*;
QUOTED_IDENTIFIER : '`' ( ~'`' | '``' )+ '`';

LINE_COMMENT : '--' ~[\r\n]* -> skip;
BLOCK_COMMENT : '/*' .*? '*/' -> skip;
WS : [ \t\r\n]+ -> skip;

fragment DIGIT : [0-9];
