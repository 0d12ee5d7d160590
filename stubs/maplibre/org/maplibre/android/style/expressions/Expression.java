// Part of the plain stand-in for MapLibre's native renderer: draws nothing, keeps the bookkeeping.
// Expressions are kept as written (operator and arguments); they are not evaluated.
package org.maplibre.android.style.expressions;

import androidx.annotation.NonNull;

public class Expression {
    private final String operator;        // for a literal: its JSON value
    private final Expression[] arguments; // null for a literal

    public Expression(@NonNull String operator, @NonNull Expression... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    private Expression(String literalJson) {
        this.operator = literalJson;
        this.arguments = null;
    }

    @NonNull
    public static Expression literal(@NonNull String value) {
        return new Expression("\"" + value + "\"");
    }

    @NonNull
    public static Expression get(@NonNull String key) {
        return new Expression("get", literal(key));
    }

    @NonNull
    @Override
    public String toString() {
        if (arguments == null) return operator;
        StringBuilder sb = new StringBuilder("[\"").append(operator).append('"');
        for (Expression a : arguments) sb.append(", ").append(a);
        return sb.append(']').toString();
    }
}
