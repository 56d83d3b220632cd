/*
 * Holds the settings of one Android push template as a mutable bean. Every field is a boxed or
 * reference type that starts null, so an unset value can be told apart from false or zero. Each
 * setter stores its argument and returns this so calls can chain. For example, new
 * AndroidPushTemplate().setName("n").setPriority(1) yields the same instance with both fields set.
 */
package com.backendless.messaging;

import java.util.HashMap;

public class AndroidPushTemplate
{
  private String   name;
  private String   contentTitle;
  private String   summarySubText;
  /**
   * Typed as HashMap rather than Map, so only a HashMap can be set; the getter hands back the
   * stored map itself, so later edits by either side are shared.
   */
  private HashMap<String, String> customHeaders;
  /**
   * Stored independently of badgeNumber and showBadge; no setter checks or syncs them with each
   * other.
   */
  private Integer  badge;
  private Integer  badgeNumber;
  private String   icon;
  private String   largeIcon;
  /**
   * Plain Integer; no conversion or range check is applied here.
   */
  private Integer  colorCode;
  private Boolean  cancelOnTap;
  private Integer  cancelAfter;
  private String   attachmentUrl;
  private Integer  contentAvailable;
  /**
   * Like vibrate and customHeaders, kept by reference: setActions does not copy the array and
   * getActions returns it as stored.
   */
  private Action[] actions;
  private Boolean  showBadge;
  private Integer  priority;
  private String   sound;
  private Integer  lightsColor;
  /**
   * No range checks apply to lightsOnMs or lightsOffMs; negative or null values are stored as
   * given.
   */
  private Integer  lightsOnMs;
  private Integer  lightsOffMs;
  /**
   * Boxed elements, so the array may hold null entries; no length or value checks are made.
   */
  private Integer[]  vibrate;

  public String getName()
  {
    return name;
  }

  /**
   * Passing null resets the field to unset; the same instance is returned either way.
   */
  public AndroidPushTemplate setName( String name )
  {
    this.name = name;
    return this;
  }

  public String getContentTitle()
  {
    return contentTitle;
  }

  public AndroidPushTemplate setContentTitle( String contentTitle )
  {
    this.contentTitle = contentTitle;
    return this;
  }

  public String getSummarySubText()
  {
    return summarySubText;
  }

  public AndroidPushTemplate setSummarySubText( String summarySubText )
  {
    this.summarySubText = summarySubText;
    return this;
  }

  public HashMap<String, String> getCustomHeaders()
  {
    return customHeaders;
  }

  public AndroidPushTemplate setCustomHeaders( HashMap<String, String> customHeaders )
  {
    this.customHeaders = customHeaders;
    return this;
  }

  public Integer getBadge()
  {
    return badge;
  }

  public AndroidPushTemplate setBadge( Integer badge )
  {
    this.badge = badge;
    return this;
  }

  public Integer getBadgeNumber()
  {
    return badgeNumber;
  }

  public AndroidPushTemplate setBadgeNumber( Integer badgeNumber )
  {
    this.badgeNumber = badgeNumber;
    return this;
  }

  public String getIcon()
  {
    return icon;
  }

  public AndroidPushTemplate setIcon( String icon )
  {
    this.icon = icon;
    return this;
  }

  public String getLargeIcon()
  {
    return largeIcon;
  }

  public AndroidPushTemplate setLargeIcon( String largeIcon )
  {
    this.largeIcon = largeIcon;
    return this;
  }

  public Integer getColorCode()
  {
    return colorCode;
  }

  public AndroidPushTemplate setColorCode( Integer colorCode )
  {
    this.colorCode = colorCode;
    return this;
  }

  public Boolean getCancelOnTap()
  {
    return cancelOnTap;
  }

  public AndroidPushTemplate setCancelOnTap( Boolean cancelOnTap )
  {
    this.cancelOnTap = cancelOnTap;
    return this;
  }

  public Integer getCancelAfter()
  {
    return cancelAfter;
  }

  public AndroidPushTemplate setCancelAfter( Integer cancelAfter )
  {
    this.cancelAfter = cancelAfter;
    return this;
  }

  public String getAttachmentUrl()
  {
    return attachmentUrl;
  }

  public AndroidPushTemplate setAttachmentUrl( String attachmentUrl )
  {
    this.attachmentUrl = attachmentUrl;
    return this;
  }

  public Integer getContentAvailable()
  {
    return contentAvailable;
  }

  public AndroidPushTemplate setContentAvailable( Integer contentAvailable )
  {
    this.contentAvailable = contentAvailable;
    return this;
  }

  public Action[] getActions()
  {
    return actions;
  }

  public AndroidPushTemplate setActions( Action[] actions )
  {
    this.actions = actions;
    return this;
  }

  public Boolean getShowBadge()
  {
    return showBadge;
  }

  public AndroidPushTemplate setShowBadge( Boolean showBadge )
  {
    this.showBadge = showBadge;
    return this;
  }

  public Integer getPriority()
  {
    return priority;
  }

  public AndroidPushTemplate setPriority( Integer priority )
  {
    this.priority = priority;
    return this;
  }

  public String getSound()
  {
    return sound;
  }

  public AndroidPushTemplate setSound( String sound )
  {
    this.sound = sound;
    return this;
  }

  public Integer getLightsColor()
  {
    return lightsColor;
  }

  public AndroidPushTemplate setLightsColor( Integer lightsColor )
  {
    this.lightsColor = lightsColor;
    return this;
  }

  public Integer getLightsOnMs()
  {
    return lightsOnMs;
  }

  public AndroidPushTemplate setLightsOnMs( Integer lightsOnMs )
  {
    this.lightsOnMs = lightsOnMs;
    return this;
  }

  public Integer getLightsOffMs()
  {
    return lightsOffMs;
  }

  public AndroidPushTemplate setLightsOffMs( Integer lightsOffMs )
  {
    this.lightsOffMs = lightsOffMs;
    return this;
  }

  public Integer[] getVibrate()
  {
    return vibrate;
  }

  /**
   * Stores the caller's array itself, so changing its elements afterward changes this template.
   */
  public AndroidPushTemplate setVibrate( Integer[] vibrate )
  {
    this.vibrate = vibrate;
    return this;
  }
}
