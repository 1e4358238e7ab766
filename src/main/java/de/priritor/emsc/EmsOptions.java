package de.priritor.emsc;

public class EmsOptions
{
	private Integer log;
	private boolean shortDump;
	private String dump;
	private boolean sesawe;

	public static EmsOptions create()
	{
		return new EmsOptions();
	}

	Integer getLog()
	{
		return log;
	}

	boolean isShortDump()
	{
		return shortDump;
	}

	String getDump()
	{
		return dump;
	}

	boolean isSesawe()
	{
		return sesawe;
	}

	public void setLog(Integer log)
	{
		this.log = log;
	}

	public void setShortDump(boolean shortDump)
	{
		this.shortDump = shortDump;
	}

	public void setDump(String dump)
	{
		this.dump = dump;
	}

	public void setSesawe(boolean sesawe)
	{
		this.sesawe = sesawe;
	}
}
