package com.backendless.coderunner.commons.actionargs;

/**
 * Arguments of a RequestActionInvocation.
 */
public interface IActionArgs {
}
