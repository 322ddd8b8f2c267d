/*
 * Creates one process-wide decoder whose class name comes from a system property, with a default
 * constant used when the property is unset or empty. The method is synchronized, so concurrent
 * first calls create a single instance. A failed creation leaves the field null, so a later call
 * tries again.
 */
package com.dalvalio.trustpool.ssl.interfaces;

import com.dalvalio.exception.CallHomeException;
import com.dalvalio.trustpool.constant.TPConstants;
import com.dalvalio.trustpool.utils.TPLogger;

import org.apache.log4j.Logger;

public class DecoderFactory {
	private static DecoderInterface instance;
	
	private final static Logger trustpool_logger = TPLogger.getLogger();
	
	public synchronized static DecoderInterface getInstance() throws CallHomeException {
		if (null == instance) {
			try {
				String tpCryptoDecoderClassName = System.getProperty(TPConstants.tp_crypto_decoder_class_name_str);
				if (tpCryptoDecoderClassName == null || "".equals(tpCryptoDecoderClassName)) {
					tpCryptoDecoderClassName = TPConstants.default_decoder_implement_class;
					trustpool_logger.info(String.format("Cannot find the system propery [%s], will use default decoder class [%s]!",
							TPConstants.tp_crypto_decoder_class_name_str, tpCryptoDecoderClassName));
				}
				
				trustpool_logger.info("Load use crypto decoder class : " + tpCryptoDecoderClassName);
				
				try {
					// The context class loader is tried first, and only ClassNotFoundException
					// falls back to this class's own loader. The class needs an accessible
					// no-argument constructor and must implement DecoderInterface, or the cast
					// fails and is reported below.
					instance = (DecoderInterface)(Thread.currentThread().getContextClassLoader().loadClass(tpCryptoDecoderClassName).newInstance());
				} catch (ClassNotFoundException e) {
					instance = (DecoderInterface)(DecoderFactory.class.getClassLoader().loadClass(tpCryptoDecoderClassName).newInstance());
				}

			} catch (Exception e) {
				String errorMsg = "Fail due to initialize Crypto Decoder instance Exception :" + e.getMessage();
				trustpool_logger.error(errorMsg, e);
				throw new CallHomeException(errorMsg);
			} catch (NoClassDefFoundError e1) {
				String errorMsg = "Fail due to initialize Crypto Decoder instance NoClassDefFoundError : " + e1.getMessage();
				trustpool_logger.error(errorMsg, e1);
				throw new CallHomeException(errorMsg);
			}
		}
		return instance;
	}

}
