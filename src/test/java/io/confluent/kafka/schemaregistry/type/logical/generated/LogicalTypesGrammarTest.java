/*
 * Parses a fixed script with the generated logical-types lexer and parser, gathering syntax errors
 * through a listener that replaces the default ones. One test walks the parse tree with the
 * generated base visitor and requires every listed rule or alternative context to be reached, so
 * the script must keep exercising each construct. The other test checks the line and column at
 * which a syntax error is reported.
 */
package io.confluent.kafka.schemaregistry.type.logical.generated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.RuleNode;
import org.junit.jupiter.api.Test;

public class LogicalTypesGrammarTest {

  /**
   * Each construct here feeds one or more names in the expected list; taking one out of the script
   * leaves that name unvisited and fails the first test.
   */
  private static final String SCRIPT = String.join("\n",
      "declare namespace a.b;",
      "USE TYPE other.T AS t;",
      "TYPE Id = STRING;",
      "CREATE TYPE Rec (",
      "  id Id NOT NULL DEFAULT 'x' COMMENT 'c' TAGS ('t') WITH (k = 1) CHECK (LENGTH(id) > 0) MESSAGE 'm',",
      "  date DATE, v VARIANT, r ROW<x INT>, u UNION<a: INT, BYTES>, m MAP<STRING, DOUBLE>, e ENUM (A, B),",
      "  pa ARRAY<INT>, po INT ARRAY, ma MULTISET<INT>, mo INT MULTISET,",
      "  CONSTRAINT c CHECK (NOT v IS NULL AND -pa[1] * 2 IN (1, 2) OR CAST(x.y AS BIGINT) BETWEEN 1 AND 2",
      "    OR SUBSTRING(id FROM 1 FOR 2) LIKE 'a%' ESCAPE '!' OR SUBSTRING(id, 1) = TRIM(BOTH 'x' FROM id)",
      "    OR POSITION('a' IN id) <> EXTRACT(YEAR FROM CURRENT_TIMESTAMP) OR VARIANT_GET(v, '$.a', INT) = 1.5",
      "    OR TRY_VARIANT_GET(v, '$.b') = 1E3 OR CASE WHEN TRUE THEN X'0A' ELSE (NULL) END IN id));",
      "REGISTER TYPE Rec AS 'subject';");

  private static List<String> errors(LogicalTypesParser parser) {
    List<String> errors = new ArrayList<>();
    // Dropping the default listeners leaves only the collecting one, so errors land in the list
    // rather than on the console.
    parser.removeErrorListeners();
    parser.addErrorListener(new BaseErrorListener() {
      @Override
      public void syntaxError(Recognizer<?, ?> recognizer, Object symbol, int line, int column,
          String msg, RecognitionException e) {
        // Records the position as line:column, with lines counted from 1 and columns from 0.
        errors.add(line + ":" + column);
      }
    });
    return errors;
  }

  private static LogicalTypesParser parser(String script) {
    return new LogicalTypesParser(new CommonTokenStream(new LogicalTypesLexer(CharStreams.fromString(script))));
  }

  @Test
  public void defaultVisitsReachEveryStatementAndTypeExpression() {
    LogicalTypesParser parser = parser(SCRIPT);
    List<String> errors = errors(parser);
    // The listener is attached before this call because errors are reported while script() parses.
    LogicalTypesParser.ScriptContext script = parser.script();
    assertEquals(List.of(), errors);

    Set<String> visited = new HashSet<>();
    new LogicalTypesBaseVisitor<Void>() {
      @Override
      public Void visitChildren(RuleNode node) {
        // Generated context classes end in Context, so CreateTypeStmtContext is recorded as
        // CreateTypeStmt.
        visited.add(node.getClass().getSimpleName().replace("Context", ""));
        return super.visitChildren(node);
      }
    }.visit(script);
    for (String kind : List.of("DeclareNamespaceStmt", "TypeRefStmt", "TypeAliasStmt", "CreateTypeStmt",
        "RegisterTypeStmt", "PrimitiveTypeExpr", "QualifiedNameExpr", "VariantTypeExpr", "RowTypeExpr",
        "UnionTypeExpr", "MapTypeExpr", "EnumTypeExpr", "PrefixArray", "PostfixArray", "PrefixMultiset",
        "PostfixMultiset", "TableConstraint", "ColumnConstraint", "CheckExprNot", "InTargetParenList",
        "InTargetExpr", "Escape_clause", "Func_application", "FuncCast", "FuncExtract",
        "FuncSubstringFromFor", "FuncSubstringCommas", "FuncPosition", "FuncTrim", "FuncCurrentTimestamp",
        "FuncVariantGet", "FuncTryVariantGet", "CheckCase", "CheckParen", "Indirection_el",
        "BytesLiteral", "DecimalLiteral", "DoubleLiteral", "BoolLiteral", "NonReservedKeyword")) {
      assertTrue(visited.contains(kind), kind + " not visited");
    }
  }

  @Test
  public void syntaxErrorIsReportedWithLineAndColumn() {
    LogicalTypesParser parser = parser("TYPE A = INT;\nCREATE TYPE B (x INT,, y INT);");
    List<String> errors = errors(parser);
    parser.script();
    assertEquals(List.of("2:21"), errors);
  }
}
