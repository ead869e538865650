package solvitix.util;

/** Describes an item the editor shows (type "object" or "function"), or answers null. */
public interface DescriptionResolver {
	String describe(String type, Object id);
}
