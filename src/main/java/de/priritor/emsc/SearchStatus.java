package de.priritor.emsc;

/**
 * Receives the progress of a server search, for example to show it in a dialogue.
 */
public interface SearchStatus
{
	/**
	 * How much of the search is done, in percent.
	 */
	void SearchStatus_done_major(int percent);

	/**
	 * The main line of the progress text.
	 */
	void SearchStatus_text_major(String text);

	/**
	 * The second line of the progress text.
	 */
	void SearchStatus_text_minor(String text);

	/**
	 * What is being done at the moment, such as the search engine being asked.
	 */
	void SearchStatus_text_detail(String text);
}
