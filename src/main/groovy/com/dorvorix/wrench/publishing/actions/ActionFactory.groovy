/*
 * Creates the action each publishing step runs, from the step's options map: publishing a file,
 * or, by directive, memoizing a directory listing, reading the dependencies memo to resolve, or
 * publishing what that memo lists.
 */
package com.dorvorix.wrench.publishing.actions

class ActionFactory {

  enum Directive { memoize, resolve, publish }

  static Action create(Map<String, Object> options) {
    new PublishFileAction(options)
  }

  static Action create(Map<String, Object> options, Directive directive) {
    switch (directive) {
      case Directive.memoize:
        return new MemoizeAction(options + [wrapped: new ListDirectoryAction(options)])
      case Directive.resolve:
        return new ReadAction(options)
      case Directive.publish:
        return new PublishListedAction(options + [wrapped: new ReadAction(options)])
    }
    throw new IllegalArgumentException("Unexpected directive: ${directive}")
  }
}
