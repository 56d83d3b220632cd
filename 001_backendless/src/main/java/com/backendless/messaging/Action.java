package com.backendless.messaging;

/**
 * A button of a push notification: its id and the title shown.
 */
public class Action
{
  private String id;
  private String title;

  public String getId()
  {
    return id;
  }

  public Action setId( String id )
  {
    this.id = id;
    return this;
  }

  public String getTitle()
  {
    return title;
  }

  public Action setTitle( String title )
  {
    this.title = title;
    return this;
  }
}
