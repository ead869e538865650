package palio.application.filters;

/** A filter of a filter pane (the designer history's screen brings them to work). */
public interface Filter {
}
