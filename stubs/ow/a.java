// Stand-in for the target app's splash ad request type, which the cold-start hook looks up by name.
package ow;

public class a {}
