/*
 * Stand-in for AndroidX AppCompat's SubMenuBuilder, which no registry here serves: a submenu, holding
 * its items like any MenuBuilder.
 */
package app.menu;

public class SubMenuBuilder extends MenuBuilder {
}
