package de.priritor.emsc;

import de.priritor.ems.Profile;

public interface EMS_Frontend
{
	void userMessage(String s);
	void receivedUserMessage(String s);
	void receivedErrorMessage(String s);
	void receivedStop(String reason_i18n);
	void receivedProfile(Profile p);
	void connectionFailed();
	void connectionStateChanged();
	void reduceUplinkBandwidth(int kbit_per_second);
	void serverInfoMayHaveChanged();
	void latestClientVersion(String v);
}
