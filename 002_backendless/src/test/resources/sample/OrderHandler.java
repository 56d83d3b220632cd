/*
 * Sample handler for Order records held as maps, with synchronous and asynchronous handlers on
 * create and update, and a remove handler that delays.
 */
package sample;

import com.backendless.servercode.ExecutionResult;
import com.backendless.servercode.RunnerContext;
import com.backendless.servercode.annotation.Asset;
import com.backendless.servercode.annotation.Async;
import com.backendless.servercode.handler.DataHandler;

import java.util.Map;

@Asset("Order")
public class OrderHandler extends DataHandler<Map<String, Object>> {
  @Override
  public void beforeCreate(RunnerContext context, Map<String, Object> order) {
    // Adds the checked flag to the map the handler receives, before the create goes ahead.
    order.put("checked", true);
  }

  @Async
  @Override
  public void afterCreate(RunnerContext context, Map<String, Object> order, ExecutionResult<Map<String, Object>> result) {
    System.out.println("order created: " + order.get("name"));
  }

  @Override
  public void beforeRemove(RunnerContext context, Object id) throws InterruptedException {
    // The id is read as a number of milliseconds to sleep: id 250 waits 250 ms before printing,
    // and a non-numeric id throws NumberFormatException.
    Thread.sleep(Long.parseLong(String.valueOf(id)));
    System.out.println("removed after " + id + " ms");
  }

  @Override
  public void beforeUpdate(RunnerContext context, Map<String, Object> order) {
    throw new IllegalStateException("orders may not change");
  }

  @Async
  @Override
  public void afterUpdate(RunnerContext context, Map<String, Object> order, ExecutionResult<Map<String, Object>> result) {
    // This handler always throws; it is marked Async, which the annotation describes as the caller
    // not waiting for it.
    throw new IllegalStateException("async failure");
  }
}
