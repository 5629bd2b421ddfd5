/*
 * Immutable pair of an integer id and a display name for a province.
 */
package io.soldador.nemt;

public final class Province {
    public final int id;
    public final String name;
    public Province(int id,String name)
    {
        this.id = id;
        this.name = name;
    }
}
