/*
 * Holds page request and page result values. In carries a page number and page size and turns them
 * into an offset and count Limit for a query. Out echoes those values back together with a total
 * row count and a page count derived from it.
 */
package com.taldevik.xtask.contract.model;

import com.taldevik.xtask.domain.repository.model.Limit;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class Pagination {

    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class Out {
        private int totalPages;
        private int pageNo;
        private int pageSize;
        private int total;

        /**
         * totalPages is the ceiling of total / pageSize: total 41 with pageSize 20 gives 2 + 1 = 3
         * pages. A pageSize of zero or less yields 0 pages instead of dividing by zero.
         */
        public static Out from(In in, int total) {
            return Out.builder()
                    .pageNo(in.pageNo)
                    .pageSize(in.pageSize)
                    .total(total)
                    .totalPages(in.pageSize > 0 ? total / in.pageSize + (total % in.pageSize == 0 ? 0 : 1) : 0)
                    .build();
        }
    }

    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class In {
        private int pageNo = 1;
        private int pageSize = 20;

        public Limit toLimit() {
            int size = Math.max(pageSize, 0);
            // Page numbers below 1 count as page 1 and negative sizes as 0. The product is
            // computed in long, so page 3 of 20 gives offset 40. A product beyond int range is
            // clamped to Integer.MAX_VALUE rather than wrapping negative.
            long offset = ((long) Math.max(pageNo, 1) - 1) * size;
            return Limit.builder()
                    .offset((int) Math.min(offset, Integer.MAX_VALUE))
                    .count(size)
                    .build();
        }
    }

}
