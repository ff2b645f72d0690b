/*
 * Holds a name and an asset path as public, mutable fields; the tests pass a null path for a
 * filter.
 */
package model;

/**
 * One effect or colour filter as chosen: its name, and the asset path of its effect file or LUT.
 */
public class EffectSettings {
    public String name;
    public String path;

    public EffectSettings( final String name, final String path ) {
        this.name = name;
        this.path = path;
    }
}
