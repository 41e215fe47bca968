// Stand-in for the AnyThink mediation API's constants (not served by any registry): the bid currencies.
package com.anythink.core.api;

public class ATAdConst {
    public enum CURRENCY {
        RMB_CENT
    }
}
