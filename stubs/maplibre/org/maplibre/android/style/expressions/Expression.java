// Part of the plain stand-in for MapLibre's native renderer: draws nothing, keeps the bookkeeping.
// Only a type here (filters are not evaluated).
package org.maplibre.android.style.expressions;

public class Expression {
    Expression() {
    }
}
