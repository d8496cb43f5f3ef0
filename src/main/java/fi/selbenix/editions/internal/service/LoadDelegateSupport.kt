/*
 * Abstract base for LibraryIssue.LoadDelegate implementations that adds no members.
 */
package fi.selbenix.editions.internal.service

import fi.selbenix.maggio.reader.LibraryIssue

abstract class LoadDelegateSupport : LibraryIssue.LoadDelegate
