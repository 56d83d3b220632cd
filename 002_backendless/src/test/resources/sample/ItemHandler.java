/*
 * Sample data handler for the Item asset: before a create it appends an exclamation mark to the
 * name, and before any update it throws a BackendlessException with a null message.
 */
package sample;

import com.backendless.exceptions.BackendlessException;
import com.backendless.servercode.RunnerContext;
import com.backendless.servercode.annotation.Asset;
import com.backendless.servercode.handler.DataHandler;

@Asset("Item")
public class ItemHandler extends DataHandler<Item> {
  @Override
  public void beforeCreate(RunnerContext context, Item item) {
    item.name = item.name + "!";
  }

  @Override
  public void beforeUpdate(RunnerContext context, Item item) {
    throw new BackendlessException(null);
  }
}
