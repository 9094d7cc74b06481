/*
 * Compiles sources with Calc.compile and evaluates them, checking precedence, casts, loops,
 * arrays, static variables and the position given for syntax errors. run gives the CompEnv and the
 * CalcEnv the same static namespace. JUnit makes a new instance per test method by default, so
 * statics last only within one test.
 */
package com.welrator.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The generated parser, through Calc.compile and CompiledExpr.eval.
 */
class CalcParserTest {

    final SimpleNamespace statics = new SimpleNamespace();

    Object run(String source) throws Exception {
        CompEnv cenv = new CompEnv();
        cenv.setStaticNamespace(statics);
        CalcEnv env = new CalcEnv();
        env.setStaticNamespace(statics);
        return Calc.compile(cenv, source).eval(env);
    }

    @Test
    void constantExpressionIsFoldedAtCompileTime() throws Exception {
        // No static namespace is needed here: 1+2*3 folds to the constant 7, multiplication first.
        CompiledExpr e = Calc.compile(new CompEnv(), "=1+2*3");
        assertEquals("CompiledExpr[Int[7]]", e.toString());
        assertEquals(7, e.eval(new CalcEnv()));
    }

    @Test
    void expressions() throws Exception {
        assertEquals(7, run("=(int)7.9"));
        assertEquals(0.5, run("=(double)1/2"));
        assertEquals("v=12", run("=\"v=\" + 1 + 2"));
        assertEquals(5, run("=10 - 2 - 3"));
        assertEquals(16, run("=1 << 4"));
        assertEquals(-4, run("=-16 >> 2"));
        // -16 is 0xFFFFFFF0; an unsigned shift by 28 bits leaves 0xF, that is 15.
        assertEquals(15, run("=-16 >>> 28"));
        // Java precedence: 6&3 is 2, 8^1 is 9, and 2|9 is 11.
        assertEquals(11, run("=6 & 3 | 8 ^ 1"));
        assertEquals("yes", run("=2 > 1 ? \"yes\" : \"no\""));
        assertEquals(true, run("=1 != 2 && 2 == 2 && 3 <= 3 && !(1 >= 2)"));
        assertEquals(false, run("=1 != 1"));
        assertEquals(true, run("=\"s\" instanceof String"));
    }

    @Test
    void statements() throws Exception {
        // Trace: the first loop adds 1, 3 and 4 (2 skipped, break at 5) for 8, and the second adds
        // 2. The while loop ends with n at 3, and the do loop brings n down to 1, so 10*100+1 is
        // 1001.
        assertEquals(1001, run("{ int sum = 0;\n"
                + "  for (int i = 0; i < 10; i++) { if (i == 2) continue; if (i == 5) break; sum = sum + i; }\n"
                + "  for (int i = 0; i < 2; i++) sum++;\n"
                + "  int n = 0; while (n < 3) n++;\n"
                + "  do { n = n - 1; } while (n > 1);\n"
                + "  return sum * 100 + n; }"));
        // a becomes {1, 5, 3}: 9, plus length 3, plus m[1][0] 3, is 15; the trailing comma is
        // accepted.
        assertEquals(15, run("{ int a[] = {1, 2, 3}; int[][] m = {{1, 2}, {3, 4},};\n"
                + "  a[1] = 5; return a[0] + a[1] + a[2] + a.length + m[1][0]; }"));
    }

    @Test
    void staticVariablesAreKeptBetweenEvaluations() throws Exception {
        run("static int count = 5");
        // A source with no leading '=' is a statement list. count starts from the 5 declared by
        // the previous run, and the next run sees 7.
        assertEquals(6, run("count++; return count"));
        assertEquals(7, run("count++; return count"));
    }

    @Test
    void syntaxErrorGivesLineAndColumn() {
        CompileException ce = assertThrows(CompileException.class, () -> run("int a = 1;\nint b = 2 +;"));
        assertEquals(2, ce.getSourceLine());
        assertEquals(11, ce.getSourceCol());
        assertEquals("int b = 2 +;", ce.getSourceLineStr());
        // The leading '=' counts toward the column.
        ce = assertThrows(CompileException.class, () -> run("=1 +* 2"));
        assertEquals(1, ce.getSourceLine());
        assertEquals(4, ce.getSourceCol());
    }
}
