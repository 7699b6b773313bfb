// Stand-in for AutoSize's units manager: stores which units are to be adapted.
package me.jessyan.autosize.unit;

public class UnitsManager {

    private boolean supportDP;
    private Subunits supportSubunits;

    public UnitsManager setSupportDP(boolean supportDP) {
        this.supportDP = supportDP;
        return this;
    }

    public UnitsManager setSupportSubunits(Subunits supportSubunits) {
        this.supportSubunits = supportSubunits;
        return this;
    }
}
