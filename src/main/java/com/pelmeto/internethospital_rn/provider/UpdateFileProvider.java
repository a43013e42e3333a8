/*
 * An empty FileProvider subclass that inherits all behaviour unchanged.
 */
package com.pelmeto.internethospital_rn.provider;

import androidx.core.content.FileProvider;

public class UpdateFileProvider extends FileProvider {
}
