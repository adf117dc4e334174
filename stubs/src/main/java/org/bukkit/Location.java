// Stand-in for the Paper server API: the type of a fixed spawn location; nothing here creates one.
package org.bukkit;

public class Location {
}
