/*
 * Boolean expressions over a ConfSet of configuration names. A Conf leaf tests for one name, and
 * And, Or and Not combine subexpressions with Java's short-circuit operators. toString renders the
 * syntax "(a,b)", "(a|b)" and "!a".
 */
package dorriria.core.conf;

public interface ConfExpr {

    /**
     * Matches any input and prints as an empty string.
     */
    ConfExpr TRUE = new ConfExpr() {

        @Override
        public boolean evaluate(ConfSet input) {
            return true;
        }

        @Override
        public String toString() {
            return "";
        }
    };

    boolean evaluate(ConfSet input);

    class Conf implements ConfExpr {
        final String conf;

        Conf(String conf) {
            this.conf = conf;
        }

        @Override
        public boolean evaluate(ConfSet input) {
            // Example: Conf "debug" is true for input {debug,x} and false for {x}.
            return input.includes(conf);
        }

        @Override
        public String toString() {
            return conf;
        }
    }

    class And implements ConfExpr {
        private final ConfExpr a;
        private final ConfExpr b;

        And(ConfExpr a, ConfExpr b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public boolean evaluate(ConfSet input) {
            // Example: (a,!b) is true for {a} and false for {a,b}.
            if (a.evaluate(input) && b.evaluate(input))
                return true;
            return false;
        }

        @Override
        public String toString() {
            return "(" + a + "," + b + ")";
        }
    }

    class Or implements ConfExpr {
        private final ConfExpr a;
        private final ConfExpr b;

        Or(ConfExpr a, ConfExpr b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public boolean evaluate(ConfSet input) {
            if (a.evaluate(input) || b.evaluate(input))
                return true;
            return false;
        }

        @Override
        public String toString() {
            return "(" + a + "|" + b + ")";
        }
    }

    class Not implements ConfExpr {

        private final ConfExpr expr;

        Not(ConfExpr expr) {
            this.expr = expr;
        }

        @Override
        public boolean evaluate(ConfSet input) {
            return !expr.evaluate(input);
        }

        @Override
        public String toString() {
            return "!" + expr;
        }
    }
}
