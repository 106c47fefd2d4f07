package vn.com.ralsanix.core.sec.cfg.interfaces.utils;

import vn.com.ralsanix.core.sec.cfg.interfaces.enums.PrefixProviderEnums;

public class PrefixChecker {
    
    /**
     * Kiểm tra xem input string có chứa prefix hợp lệ hay không
     * 
     * @param input Chuỗi đầu vào cần kiểm tra
     * @param separator Ký tự phân cách sau prefix (ví dụ: "://" hoặc ":")
     * @return true nếu có prefix hợp lệ, ngược lại là false
     */
    public static boolean checkPrefix(String input, String separator) {
        // Separator must be non-null, or contains() throws.
        if (input == null || input.isEmpty()) {
            return false;
        }
        
        String prefix = input.contains(separator) ? 
                        input.substring(0, input.indexOf(separator)) : 
                        input;
        
        PrefixProviderEnums provider = PrefixProviderEnums.fromString(prefix);
        return provider != PrefixProviderEnums.UNKNOWN;
    }
    
    /**
     * Kiểm tra xem input string có chứa prefix hợp lệ hay không sử dụng separator mặc định "://"
     * 
     * @param input Chuỗi đầu vào cần kiểm tra
     * @return true nếu có prefix hợp lệ, ngược lại là false
     */
    public static boolean checkPrefix(String input) {
        return checkPrefix(input, "://");
    }
}
