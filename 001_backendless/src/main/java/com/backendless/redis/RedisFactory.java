/*
 * Provisions a new EC2 instance from configured settings and turns it into a Redis replica of a
 * given master. createSlave launches one instance and polls every 10 seconds until it leaves the
 * pending state. It returns null unless the instance ends up running. It then builds a Connection
 * from the instance's private IP, the configured port and password and the master's pool limits,
 * and sends SLAVEOF to the new server. The setters supply these settings and must be called before
 * createSlave.
 */
package com.backendless.redis;

import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceState;
import com.amazonaws.services.ec2.model.InstanceStateName;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.RunInstancesResult;
import com.backendless.redis.config.Connection;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Protocol;

public class RedisFactory implements IRedisFactory
{
  private String imageId;
  private String instanceType;
  private String keyName;
  private String securityGroup;
  private Integer redisPort;
  private String redisPassword;
  private String subnetId;

  private static final Logger logger = LoggerFactory.getLogger( RedisFactory.class );

  @Override
  public Connection createSlave( Connection master )
  {
    logger.debug( "Start create slave for " + master.getHost() + ":" + master.getPort() );
    RunInstancesRequest runInstancesRequest = new RunInstancesRequest();
    // A minimum and maximum count of 1 ask EC2 for exactly one instance, which is why only the
    // first instance of the reservation is read below.
    runInstancesRequest.withImageId( imageId )
      .withInstanceType( instanceType )
      .withMinCount( 1 )
      .withMaxCount( 1 )
      .withKeyName( keyName )
      .withSecurityGroupIds( securityGroup )
      .withSubnetId( subnetId );

    // The client is created on each call with the SDK's default credential and region lookup, and
    // is shut down once polling ends.
    AmazonEC2Client amazonEC2Client = new AmazonEC2Client();
    RunInstancesResult runInstancesResult = amazonEC2Client.runInstances( runInstancesRequest );
    logger.debug( "Instance started with imageId " + imageId );
    amazonEC2Client.describeInstances();
    logger.debug( "Instance described" );

    Reservation reservation = runInstancesResult.getReservation();
    Instance instance = reservation.getInstances().get( 0 );
    InstanceState state = instance.getState();

    logger.debug( "State of instance is " + state.getName() );

    while( state.getName().equals( InstanceStateName.Pending.toString() ) )
    {
      try
      {
        Thread.sleep( 10000 );
      }
      catch( InterruptedException e )
      {
        throw new RuntimeException( e );
      }
      state = getState( reservation, amazonEC2Client );
      logger.debug( "State of instance is " + state.getName() );
    }

    amazonEC2Client.shutdown();
    // Any final state other than running, such as terminated, yields null, so callers must check
    // for it.
    if( !state.getName().equals( InstanceStateName.Running.toString() ) )
    {
      return null;
    }

    Connection slave = new Connection();
    slave.setPort( redisPort );
    slave.setHost( instance.getPrivateIpAddress() );
    // Pool limits are copied from the master, so the replica connection is sized the same.
    slave.setMaxActive( master.getMaxActive() );
    slave.setMaxIdle( master.getMaxIdle() );
    if( redisPassword != null )
    {
      slave.setPassword( redisPassword );
    }
    logger.debug( "Slave connection created host: " + slave.getHost() );

    logger.debug( "Execute SLAVE OF command for redis" );
    try
    {
      String slaveHost = slave.getHost();
      Integer slavePort = slave.getPort();
      // A null slave port falls back to the Jedis default port, and a null master port likewise
      // becomes Protocol.DEFAULT_PORT.
      Jedis jedis = slavePort == null ? new Jedis( slaveHost ) : new Jedis( slaveHost, slavePort );
      String masterHost = master.getHost();
      Integer masterPort = Optional.ofNullable( master.getPort() ).orElse( Protocol.DEFAULT_PORT );
      try( jedis )
      {
        jedis.slaveof( masterHost, masterPort );
      }
      logger.debug( "Create slave redis success!!!" );
    }
    catch( Exception e )
    {
      logger.error( "Can not set slave for master, but not terminate.", e );
    }

    return slave;
  }

  /**
   * Re-describes all instances and returns the state of the first instance in the reservation with
   * the same id. If none matches, it returns the state captured at launch, which keeps the polling
   * loop waiting while that state is pending.
   */
  private InstanceState getState( Reservation reservation, AmazonEC2Client amazonEC2Client )
  {
    List<Reservation> reservations = amazonEC2Client.describeInstances().getReservations();
    for( Reservation describedReservation : reservations )
    {
      if( describedReservation.getReservationId().equals( reservation.getReservationId() ) )
      {
        return describedReservation.getInstances().get( 0 ).getState();
      }
    }

    return reservation.getInstances().get( 0 ).getState();
  }

  public void setImageId( String imageId )
  {
    this.imageId = imageId;
  }

  public void setInstanceType( String instanceType )
  {
    this.instanceType = instanceType;
  }

  public void setKeyName( String keyName )
  {
    this.keyName = keyName;
  }

  public void setSecurityGroup( String securityGroup )
  {
    this.securityGroup = securityGroup;
  }

  public void setRedisPort( Integer redisPort )
  {
    this.redisPort = redisPort;
  }

  public void setRedisPassword( String redisPassword )
  {
    this.redisPassword = redisPassword;
  }

  public void setSubnetId( String subnetId )
  {
    this.subnetId = subnetId;
  }
}
