// The host's part for the logical-types language: parses the script named on the command line and
// prints what it declares through a visitor that overrides a few visits.
package examples;

import io.confluent.kafka.schemaregistry.type.logical.generated.LogicalTypesBaseVisitor;
import io.confluent.kafka.schemaregistry.type.logical.generated.LogicalTypesLexer;
import io.confluent.kafka.schemaregistry.type.logical.generated.LogicalTypesParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.misc.Interval;

/**
 * Parses the file named by args[0]. Lexer and parser errors are collected into a single list, and
 * any error exits with status 1 before the tree is visited. Otherwise Printer walks the script.
 */
public class LogicalTypesExample {

    /**
     * Slices the source between the first token's start and the last token's stop. Unlike getText,
     * which joins token texts, this keeps the spacing and hidden-channel text exactly as written.
     */
    static String text(ParserRuleContext ctx) {
        return ctx.start.getInputStream().getText(Interval.of(ctx.start.getStartIndex(), ctx.stop.getStopIndex()));
    }

    /**
     * Any visit that returns null without calling visitChildren stops the descent there. Only
     * visitCreateTypeStmt descends, which is how its field and table-constraint children get
     * printed indented beneath it. Rules without an override fall back to the base visitor, which
     * visits their children.
     */
    static class Printer extends LogicalTypesBaseVisitor<Void> {
        @Override
        public Void visitDeclareNamespaceStmt(LogicalTypesParser.DeclareNamespaceStmtContext ctx) {
            System.out.println("namespace " + text(ctx.qualifiedName()));
            return null;
        }

        @Override
        public Void visitTypeRefStmt(LogicalTypesParser.TypeRefStmtContext ctx) {
            // identifier() is null when the statement has no alias, and then nothing follows the
            // type name.
            System.out.println("reference to type " + text(ctx.qualifiedName())
                + (ctx.identifier() == null ? "" : " as " + text(ctx.identifier())));
            return null;
        }

        @Override
        public Void visitTypeAliasStmt(LogicalTypesParser.TypeAliasStmtContext ctx) {
            System.out.println("alias " + text(ctx.qualifiedName()) + " = " + text(ctx.typeExpr()));
            return null;
        }

        @Override
        public Void visitCreateTypeStmt(LogicalTypesParser.CreateTypeStmtContext ctx) {
            System.out.println("type " + text(ctx.qualifiedName()));
            return visitChildren(ctx);
        }

        @Override
        public Void visitFieldDef(LogicalTypesParser.FieldDefContext ctx) {
            // Nullability is printed only when present. Column constraints are counted but not
            // printed, so two constraints show as "with 2 check(s)".
            System.out.println("  field " + text(ctx.fieldName()) + ": " + text(ctx.typeExpr())
                + (ctx.nullability() == null ? "" : " " + text(ctx.nullability()))
                + (ctx.columnConstraint().isEmpty() ? "" : " with " + ctx.columnConstraint().size() + " check(s)"));
            return null;
        }

        @Override
        public Void visitTableConstraint(LogicalTypesParser.TableConstraintContext ctx) {
            System.out.println("  table check " + text(ctx.checkClause()));
            return null;
        }

        @Override
        public Void visitRegisterTypeStmt(LogicalTypesParser.RegisterTypeStmtContext ctx) {
            // The string literal's source text is printed only when the statement has one.
            System.out.println("register " + text(ctx.qualifiedName())
                + (ctx.stringLiteral() == null ? "" : " as " + text(ctx.stringLiteral())));
            return null;
        }
    }

    public static void main(String[] args) throws IOException {
        // args[0] must name the script file.
        LogicalTypesLexer lexer = new LogicalTypesLexer(CharStreams.fromFileName(args[0]));
        LogicalTypesParser parser = new LogicalTypesParser(new CommonTokenStream(lexer));
        List<String> errors = new ArrayList<>();
        // One listener is shared by lexer and parser, so errors from both land in one list in the
        // order they are reported.
        BaseErrorListener listener = new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
                                    int charPositionInLine, String msg, RecognitionException e) {
                errors.add("syntax error at line " + line + ", column " + charPositionInLine + ": " + msg);
            }
        };
        // Removing the default listeners keeps errors off the console, so the only error output is
        // the list printed below.
        lexer.removeErrorListeners();
        lexer.addErrorListener(listener);
        parser.removeErrorListeners();
        parser.addErrorListener(listener);
        // The parser recovers after errors and finishes the script, so every error is collected
        // before the check below.
        LogicalTypesParser.ScriptContext script = parser.script();
        if (!errors.isEmpty()) {
            errors.forEach(System.out::println);
            // Exits with status 1 so that Printer never walks a tree that had errors.
            System.exit(1);
        }
        new Printer().visit(script);
    }
}
