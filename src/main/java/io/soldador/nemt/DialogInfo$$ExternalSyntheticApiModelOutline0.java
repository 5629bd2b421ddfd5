/*
 * Declares an empty final class in this package, with no members.
 */
package io.soldador.nemt;

public final class DialogInfo$$ExternalSyntheticApiModelOutline0 {
}
