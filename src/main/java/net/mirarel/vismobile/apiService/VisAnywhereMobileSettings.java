/*
 * Plain data holders for one mobile settings response: a return status, call-routing settings,
 * audio/video preferences, a list of upcoming visits and the current visit, each set and read
 * through getters and setters. The nested types hold no behaviour beyond storing values.
 * CurrentVisitationInfo extends VisitationInfo, so the current visit carries the same id, time and
 * timezone fields as each future visit, plus connection details and timed messages. Only the two
 * lists start non-null, so callers must null-check every other object field.
 */
package net.mirarel.vismobile.apiService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VisAnywhereMobileSettings {
	/**
	 * Protocol names; CurrentVisitationInfo stores its protocol as a plain String, so setProtocol
	 * does not restrict it to these two values.
	 */
	public static final String PROTOCOL_WEBRTC="WEBRTC";
	public static final String PROTOCOL_FLASH="FLASH";
	
	/**
	 * With the no-argument constructor returnStatus stays null until setReturnStatus is called, so
	 * a null check is a third case beside these two.
	 */
	public static enum ReturnStatus{SUCCESS, LOGIN_FAILURE}
	
	/**
	 * Starts null, as do audioVideoSettings and currentVisit, until a setter fills it.
	 */
	private CiscoCucmSettings cucmSettings;
	private AudioVideoSettings audioVideoSettings;
	/**
	 * Starts as an empty list, so getFutureVisits is non-null until setFutureVisits(null); the
	 * getter returns this same list, so callers adding to it change this object.
	 */
	private List<VisitationInfo> futureVisits = new ArrayList<VisitationInfo>();
	private ReturnStatus returnStatus;
	private CurrentVisitationInfo currentVisit;
	
	public VisAnywhereMobileSettings(){
	}
	
	/**
	 * Builds a status-only result, e.g. new VisAnywhereMobileSettings(ReturnStatus.LOGIN_FAILURE)
	 * gives that status, an empty future-visit list and every other field null.
	 */
	public VisAnywhereMobileSettings(ReturnStatus returnStatus){
		this.returnStatus=returnStatus;
	}
	
	public ReturnStatus getReturnStatus() {
		return returnStatus;
	}
	public void setReturnStatus(ReturnStatus returnStatus) {
		this.returnStatus = returnStatus;
	}
	public CurrentVisitationInfo getCurrentVisit() {
		return currentVisit;
	}
	public void setCurrentVisit(CurrentVisitationInfo currentVisit) {
		this.currentVisit = currentVisit;
	}
	public List<VisitationInfo> getFutureVisits() {
		return futureVisits;
	}
	public void setFutureVisits(List<VisitationInfo> futureVisits) {
		this.futureVisits = futureVisits;
	}
	
	public AudioVideoSettings getAudioVideoSettings() {
		return audioVideoSettings;
	}

	public void setAudioVideoSettings(AudioVideoSettings audioVideoSettings) {
		this.audioVideoSettings = audioVideoSettings;
	}

	public CiscoCucmSettings getCucmSettings() {
		return cucmSettings;
	}

	public void setCucmSettings(CiscoCucmSettings cucmSettings) {
		this.cucmSettings = cucmSettings;
	}

	/**
	 * Entries of CurrentVisitationInfo.messages; with no setters called, timeOffset is 0,
	 * fromStart is false and message is null.
	 */
	public static class Message{
		private int timeOffset;
		private String message;
		private boolean fromStart;
		public String getMessage() {
			return message;
		}
		public void setMessage(String message) {
			this.message = message;
		}

		public int getTimeOffset() {
			return timeOffset;
		}

		public void setTimeOffset(int timeOffset) {
			this.timeOffset = timeOffset;
		}

		public boolean isFromStart() {
			return fromStart;
		}

		public void setFromStart(boolean fromStart) {
			this.fromStart = fromStart;
		}		
		
	}
	
	/**
	 * Adds connection and state fields to the inherited id, times, name and timezone fields.
	 */
	public static class CurrentVisitationInfo extends VisitationInfo{
		private String protocol;
		private String serverMrl;
		private String publishName;
		private String playName;
		/**
		 * Stored independently of serverMrl, publishName and playName; changing protocol does not
		 * clear either group.
		 */
		private String webRTCVisitationUrl;
		/**
		 * Both offsets default to 0 and nothing here checks that startOffset is not greater than
		 * endOffset.
		 */
		private int startOffset;
		private int endOffset;
		/**
		 * The three flags are independent booleans defaulting to false; no setter changes another,
		 * so any combination can be set.
		 */
		private boolean suspended;
		private boolean stopped;
		private boolean checkedIn;
		/**
		 * Same live-list rule as futureVisits: starts empty, and getMessages returns the stored
		 * list itself.
		 */
		private List<Message> messages = new ArrayList<Message>();
		
		public String getProtocol() {
			return protocol;
		}

		public void setProtocol(String protocol) {
			this.protocol = protocol;
		}

		public String getServerMrl() {
			return serverMrl;
		}

		public void setServerMrl(String serverMrl) {
			this.serverMrl = serverMrl;
		}

		public String getPublishName() {
			return publishName;
		}

		public void setPublishName(String publishName) {
			this.publishName = publishName;
		}

		public String getPlayName() {
			return playName;
		}

		public void setPlayName(String playName) {
			this.playName = playName;
		}

		public String getWebRTCVisitationUrl() {
			return webRTCVisitationUrl;
		}

		public void setWebRTCVisitationUrl(String webRTCVisitationUrl) {
			this.webRTCVisitationUrl = webRTCVisitationUrl;
		}

		public int getStartOffset() {
			return startOffset;
		}

		public void setStartOffset(int startOffset) {
			this.startOffset = startOffset;
		}

		public int getEndOffset() {
			return endOffset;
		}

		public void setEndOffset(int endOffset) {
			this.endOffset = endOffset;
		}

		public boolean isCheckedIn() {
			return checkedIn;
		}

		public void setCheckedIn(boolean checkedIn) {
			this.checkedIn = checkedIn;
		}

		public boolean isSuspended() {
			return suspended;
		}

		public void setSuspended(boolean suspended) {
			this.suspended = suspended;
		}

		public boolean isStopped() {
			return stopped;
		}

		public void setStopped(boolean stopped) {
			this.stopped = stopped;
		}

		public List<Message> getMessages() {
			return messages;
		}

		public void setMessages(List<Message> messages) {
			this.messages = messages;
		}	
	}
	
	/**
	 * Holds each time twice, as a Date and as a string; the setters do not keep the two forms in
	 * step, so a caller updating one must update the other.
	 */
	public static class VisitationInfo{
		/**
		 * An int, so an unset id reads as 0, not null.
		 */
		private int visitationId;
		private Date startTime;
		private Date endTime;
		private String inmateName;
		/**
		 * serverTimezone and serverTimeZoneOffset are separate strings that are not parsed or
		 * compared here; note the different casing of their names.
		 */
		private String serverTimezone;
		private String startTimeString;
		private String endTimeString;
		private String serverTimeZoneOffset;
		
		public int getVisitationId() {
			return visitationId;
		}
		public void setVisitationId(int visitationId) {
			this.visitationId = visitationId;
		}
		public Date getStartTime() {
			return startTime;
		}
		public void setStartTime(Date startTime) {
			this.startTime = startTime;
		}
		public Date getEndTime() {
			return endTime;
		}
		public void setEndTime(Date endTime) {
			this.endTime = endTime;
		}
		public String getInmateName() {
			return inmateName;
		}
		public void setInmateName(String inmateName) {
			this.inmateName = inmateName;
		}
		
		public String getServerTimezone() {
			return serverTimezone;
		}

		public void setServerTimezone(String serverTimezone) {
			this.serverTimezone = serverTimezone;
		}		

		public String getStartTimeString() {
			return startTimeString;
		}

		public void setStartTimeString(String startTimeString) {
			this.startTimeString = startTimeString;
		}

		public String getEndTimeString() {
			return endTimeString;
		}

		public void setEndTimeString(String endTimeString) {
			this.endTimeString = endTimeString;
		}

		public String getServerTimeZoneOffset() {
			return serverTimeZoneOffset;
		}

		public void setServerTimeZoneOffset(String serverTimeZoneOffset) {
			this.serverTimeZoneOffset = serverTimeZoneOffset;
		}
	}
	
	/**
	 * Two strings only, both null until set.
	 */
	public static class CiscoCucmSettings{
		private String visitorUri;
		private String dialinQueue;


		public String getDialinQueue() {
			return dialinQueue;
		}

		public void setDialinQueue(String dialinQueue) {
			this.dialinQueue = dialinQueue;
		}

		public String getVisitorUri() {
			return visitorUri;
		}

		public void setVisitorUri(String visitorUri) {
			this.visitorUri = visitorUri;
		}


	}
	
	/**
	 * Boxed Integer and Boolean fields, so each can be null meaning no value was supplied;
	 * unboxing a null into int or boolean throws NullPointerException.
	 */
	public static class AudioVideoSettings{
		private Integer microphoneVolumeSet;
		private Integer microphoneBoostSet;
		private Integer microphoneAudioQualitySet;
		private Integer speakerVolumeSet;
		/**
		 * A Boolean, so its getter is getMicrophoneEchoSuppressionEnable, not an is-prefixed name.
		 */
		private Boolean microphoneEchoSuppressionEnable;
		private Integer cameraMaxFpsSet;
		private Integer cameraVideoQualitySet;
		private Integer maxBandwidthSet;
		private Integer cameraResolutionSet;
		private Integer pipPositionSet;

		public Integer getMicrophoneVolumeSet() {
			return microphoneVolumeSet;
		}
		public void setMicrophoneVolumeSet(Integer microphoneVolumeSet) {
			this.microphoneVolumeSet = microphoneVolumeSet;
		}
		public Integer getMicrophoneBoostSet() {
			return microphoneBoostSet;
		}
		public void setMicrophoneBoostSet(Integer microphoneBoostSet) {
			this.microphoneBoostSet = microphoneBoostSet;
		}
		public Integer getMicrophoneAudioQualitySet() {
			return microphoneAudioQualitySet;
		}
		public void setMicrophoneAudioQualitySet(Integer microphoneAudioQualitySet) {
			this.microphoneAudioQualitySet = microphoneAudioQualitySet;
		}
		public Integer getSpeakerVolumeSet() {
			return speakerVolumeSet;
		}
		public void setSpeakerVolumeSet(Integer speakerVolumeSet) {
			this.speakerVolumeSet = speakerVolumeSet;
		}
		public Boolean getMicrophoneEchoSuppressionEnable() {
			return microphoneEchoSuppressionEnable;
		}
		public void setMicrophoneEchoSuppressionEnable(
				Boolean microphoneEchoSuppressionEnable) {
			this.microphoneEchoSuppressionEnable = microphoneEchoSuppressionEnable;
		}
		public Integer getCameraMaxFpsSet() {
			return cameraMaxFpsSet;
		}
		public void setCameraMaxFpsSet(Integer cameraMaxFpsSet) {
			this.cameraMaxFpsSet = cameraMaxFpsSet;
		}
		public Integer getCameraVideoQualitySet() {
			return cameraVideoQualitySet;
		}
		public void setCameraVideoQualitySet(Integer cameraVideoQualitySet) {
			this.cameraVideoQualitySet = cameraVideoQualitySet;
		}
		public Integer getMaxBandwidthSet() {
			return maxBandwidthSet;
		}
		public void setMaxBandwidthSet(Integer maxBandwidthSet) {
			this.maxBandwidthSet = maxBandwidthSet;
		}
		public Integer getCameraResolutionSet() {
			return cameraResolutionSet;
		}
		public void setCameraResolutionSet(Integer cameraResolutionSet) {
			this.cameraResolutionSet = cameraResolutionSet;
		}
		public Integer getPipPositionSet() {
			return pipPositionSet;
		}
		public void setPipPositionSet(Integer pipPositionSet) {
			this.pipPositionSet = pipPositionSet;
		}
	}
}
