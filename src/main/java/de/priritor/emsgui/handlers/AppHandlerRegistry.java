package de.priritor.emsgui.handlers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app handlers of this system, by category (an Xlate key such as "WP_Browsers"), in the
 * order they were registered.
 */
public class AppHandlerRegistry
{
	private static final AppHandlerRegistry instance = new AppHandlerRegistry();

	private final Map<String, List<AppHandler>> handlers = new LinkedHashMap<String, List<AppHandler>>();

	private AppHandlerRegistry()
	{
	}

	public static AppHandlerRegistry getInstance()
	{
		return instance;
	}

	public synchronized void registerHandler(String category, AppHandler handler)
	{
		if (!handlers.containsKey(category))
			handlers.put(category, new ArrayList<AppHandler>());
		handlers.get(category).add(handler);
	}

	/** The categories that have handlers. */
	public synchronized List<String> getCategories()
	{
		return new ArrayList<String>(handlers.keySet());
	}

	/** The handlers of a category, none for an unknown one. */
	public synchronized List<AppHandler> getHandlers(String category)
	{
		return new ArrayList<AppHandler>(handlers.getOrDefault(category, List.of()));
	}
}
