package com.jalvonor.common.examples.lac;

import com.jalvonor.common.lac.client.apimodel.request.ELACTypes;

/**
 * LAC example: prints whether each argument is a LAC type (account, ip, region, asn in any case).
 */
public class LACExample {

    public static void main(String[] args) {
        for (String name : args)
            System.out.println(name + ": " + ELACTypes.isValid(name));
    }
}
