/*
 * Evaluates scripts against the utilities namespace and ns, which holds color and the nested
 * namespace test with iA set to 1. Each test method gets a new instance, so test.iA starts at 1 in
 * each.
 */
package com.welrator.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrator.eib.Project;
import com.welrator.tp.comp.Color;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

/**
 * Member access in scripts: static members, object members, namespace variables and Storage.
 */
class ExprFuncMemberTest {

    final SimpleNamespace ns = new SimpleNamespace();
    final SimpleNamespace test = new SimpleNamespace();

    ExprFuncMemberTest() {
        test.declareVar("iA", 1);
        ns.declareNamespace("test", test);
        ns.declareVar("color", new Color(1, 2, 3, 4));
    }

    Object run(String source) throws Exception {
        CalcEnv env = new CalcEnv();
        env.addNamespace(FunctionFactory.getUtilsNs());
        env.addNamespace(ns);
        return Calc.compile(new CompEnv(), source).eval(env);
    }

    @Test
    void staticCallAndStaticField() throws Exception {
        assertEquals(7, run("=Math.max(3, 7)"));
        assertEquals(Calendar.YEAR, run("=Calendar.YEAR"));
    }

    @Test
    void methodOnObjectWithCastArguments() throws Exception {
        assertEquals(Calendar.getInstance().get(Calendar.YEAR),
                run("{ Calendar cal = Calendar.getInstance(); return cal.get(Calendar.YEAR); }"));
        // The long 3L is accepted for substring(int, int); characters 1 to 3 of "abcdef" are "bc".
        assertEquals("bc", run("=\"abcdef\".substring(1, 3L)"));
    }

    @Test
    void namespaceVariableAndFieldAreReadAndAssigned() throws Exception {
        assertEquals(42, run("{ test.iA = test.iA + 41; return test.iA; }"));
        // The assignment wrote to the Java-side namespace variable: 1 + 41 is 42.
        assertEquals(42, test.lookup("iA").evaluate(null));
        // A public field of a Java object is assigned and read like a variable.
        assertEquals(9, run("{ color.argb = 9; return color.argb; }"));
    }

    @Test
    void storageStoreAndLoad() throws Exception {
        // The Storage calls come after addRuntime on ns with a project.
        FunctionFactory.addRuntime(ns, new Project("calc-test"));
        run("Storage.store(\"k\", 5)");
        // The stored 5 is found by contains and returned by load.
        assertEquals(5, run("=Storage.contains(\"k\") ? Storage.load(\"k\") : 0"));
    }

    @Test
    void unknownMemberIsAnError() {
        CalcException ce = assertThrows(CalcException.class, () -> run("=Math.nosuch(1)"));
        // The message names the missing member, and the assertion shows that message if it fails.
        assertTrue(ce.getMessage().contains("nosuch"), ce.getMessage());
        assertThrows(CalcException.class, () -> run("=test.nosuch"));
        assertThrows(CalcException.class, () -> run("=color.nosuch"));
    }
}
